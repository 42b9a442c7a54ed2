/*
 * Collects the body of a single Cronet request and exposes it as a future of the parsed JSON
 * object. Cronet calls onResponseStarted, then onReadCompleted for each chunk, then one of
 * onSucceeded, onFailed or onCanceled, which settles the future. The future completes only once,
 * so each instance serves one request.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper.Logger.api;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;
import org.json.JSONObject;

public class RequestCallback extends UrlRequest.Callback {

    private final StringBuilder responseBuilder = new StringBuilder();
    private final ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
    private final CompletableFuture<JSONObject> completableFuture = new CompletableFuture<>();

    @Override
    public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
        // Redirects are not followed; cancelling leads Cronet to call onCanceled, so the future
        // fails with "Request canceled".
        request.cancel();
    }

    @Override
    public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
        // One 100 KiB direct buffer is allocated per response and reused for every read.
        ByteBuffer buffer = ByteBuffer.allocateDirect(100 * 1024);
        request.read(buffer);
    }

    @Override
    public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer) {
        // flip switches the buffer from being filled by Cronet to being read here; clear then
        // resets it so the next read refills it from position zero.
        buffer.flip();
        byte[] chunk = new byte[buffer.remaining()];
        buffer.get(chunk);
        responseBytes.write(chunk, 0, chunk.length);
        buffer.clear();
        request.read(buffer);
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        try {
            responseBuilder.append(new String(responseBytes.toByteArray(), StandardCharsets.UTF_8));
            // An empty or non-JSON body makes the constructor throw, which fails the future
            // instead of completing it.
            completableFuture.complete(new JSONObject(responseBuilder.toString()));
        } catch (Exception e) {
            completableFuture.completeExceptionally(e);
        }
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException e) {
        completableFuture.completeExceptionally(e);
    }

    @Override
    public void onCanceled(UrlRequest request, UrlResponseInfo info) {
        completableFuture.completeExceptionally(new Exception("Request canceled"));
    }

    // Return a CompletionStage completed with the parsed response
    public CompletionStage<JSONObject> getAsync() {
        return completableFuture;
    }
}
