/*
 * Collects a Cronet response body as text and delivers it as a JSONObject through a
 * CompletableFuture. Cronet drives the callbacks in order: redirects are followed,
 * onResponseStarted issues the first read, each onReadCompleted decodes a chunk as UTF-8 and asks
 * for the next, and onSucceeded parses the accumulated text. Network failure, cancellation or
 * unparsable JSON complete the future exceptionally instead. The builder and decoder keep state
 * between reads, so one instance serves one request.
 */
package vmos.vitamojo.common.utils.offlineManager.api;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;
import org.json.JSONObject;

public class RequestCallback extends UrlRequest.Callback {

    /**
     * Grows across every onReadCompleted and is read once in onSucceeded.
     */
    private final StringBuilder responseBuilder = new StringBuilder();
    /**
     * With REPLACE, bad byte sequences become replacement characters, so decode does not report an
     * error for them.
     */
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    private final CompletableFuture<JSONObject> completableFuture = new CompletableFuture<>();

    @Override
    public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
        // Every redirect is followed, with no limit or check in this callback.
        request.followRedirect();
    }

    @Override
    public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
        // The first read gets a 1024 * 100 = 102,400-byte direct buffer, which is reused for all
        // later reads.
        request.read(ByteBuffer.allocateDirect(1024 * 100));
    }

    @Override
    public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) {
        ((Buffer) byteBuffer).flip();

        // One char per remaining byte is always enough room, because UTF-8 never decodes to more
        // chars than it has bytes.
        CharBuffer textChunk = CharBuffer.allocate(byteBuffer.remaining());
        // endOfInput is false, so an incomplete multi-byte sequence at the end of the chunk is
        // left in byteBuffer and not replaced.
        decoder.decode(byteBuffer, textChunk, false);
        ((Buffer) textChunk).flip();
        responseBuilder.append(textChunk);

        // Bytes of a character split across chunks stay at the front of the buffer.
        byteBuffer.compact();

        // Compacting and passing the same buffer back requests the next chunk. Cronet calls
        // onSucceeded once the body is exhausted.
        request.read(byteBuffer);
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        try {
            // An empty body also lands in the catch, because new JSONObject("") throws.
            completableFuture.complete(new JSONObject(responseBuilder.toString()));
        } catch (Exception e) {
            // This catches parse errors, including text that is valid JSON but not an object, such
            // as an array.
            completableFuture.completeExceptionally(e);
        }
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
        completableFuture.completeExceptionally(error);
    }

    @Override
    public void onCanceled(UrlRequest request, UrlResponseInfo info) {
        // A cancel surfaces as a plain Exception, not a CronetException.
        completableFuture.completeExceptionally(new Exception("Request canceled"));
    }

    /**
     * Callers chain on this stage; only the first complete or completeExceptionally call takes
     * effect.
     */
    public CompletionStage<JSONObject> getAsync() {
        return completableFuture;
    }
}
