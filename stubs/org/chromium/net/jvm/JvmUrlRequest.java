// Stand-in Cronet provider (no Cronet engine runs on a JVM): serves Cronet requests through java.net.HttpURLConnection.
package org.chromium.net.jvm;

import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;
import org.chromium.net.impl.UrlResponseInfoImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * One request: the connection and each read run on the engine's network threads, and every
 * callback runs on the caller's executor, in Cronet's order: onResponseStarted, onReadCompleted
 * per read, then onSucceeded, onFailed or onCanceled.
 */
class JvmUrlRequest extends ExperimentalUrlRequest {
    private final String url;
    private final String method;
    private final List<Map.Entry<String, String>> headers;
    private final String userAgent;
    private final UploadDataProvider upload;
    private final UrlRequest.Callback callback;
    private final Executor executor;
    private final Executor network;
    private volatile HttpURLConnection connection;
    private volatile InputStream body;
    private volatile UrlResponseInfo info;
    private volatile boolean done;
    private volatile boolean canceled;

    JvmUrlRequest(String url, String method, List<Map.Entry<String, String>> headers, String userAgent,
            UploadDataProvider upload, UrlRequest.Callback callback, Executor executor, Executor network) {
        this.url = url;
        this.method = method != null ? method : (upload != null ? "POST" : "GET");
        this.headers = headers;
        this.userAgent = userAgent;
        this.upload = upload;
        this.callback = callback;
        this.executor = executor;
        this.network = network;
    }

    @Override
    public void start() {
        network.execute(() -> {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> header : headers) {
                    connection.addRequestProperty(header.getKey(), header.getValue());
                }
                if (upload != null) {
                    // The whole upload is read into memory before the connection writes it, unlike
                    // Cronet, which streams it; the rewind callbacks do nothing, so a provider is
                    // never rewound.
                    byte[] data = readUpload();
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(data);
                    }
                }
                int status = connection.getResponseCode();
                List<Map.Entry<String, String>> responseHeaders = new ArrayList<>();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            responseHeaders.add(new AbstractMap.SimpleImmutableEntry<>(field.getKey(), value));
                        }
                    }
                }
                // The URL chain holds only the final URL, the protocol is fixed at http/1.1 and
                // the received byte count at 0, where Cronet reports each redirect and the real
                // protocol and count.
                info = new UrlResponseInfoImpl(Collections.singletonList(connection.getURL().toString()), status,
                        connection.getResponseMessage(), responseHeaders, false, "http/1.1", "", 0);
                body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                post(() -> callback.onResponseStarted(this, info));
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    private byte[] readUpload() throws Exception {
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        long length = upload.getLength();
        while (length < 0 || collected.size() < length) {
            CompletableFuture<Boolean> read = new CompletableFuture<>();
            buffer.clear();
            upload.read(new UploadDataSink() {
                @Override public void onReadSucceeded(boolean finalChunk) { read.complete(finalChunk); }
                @Override public void onReadError(Exception exception) { read.completeExceptionally(exception); }
                @Override public void onRewindSucceeded() { }
                @Override public void onRewindError(Exception exception) { }
            }, buffer);
            boolean finalChunk = read.get();
            buffer.flip();
            byte[] chunk = new byte[buffer.remaining()];
            buffer.get(chunk);
            collected.write(chunk);
            if (finalChunk || (length >= 0 && chunk.length == 0)) {
                break;
            }
        }
        upload.close();
        return collected.toByteArray();
    }

    @Override
    public void followRedirect() {
        // HttpURLConnection follows redirects itself, so no redirect reaches the callback.
    }

    @Override
    public void read(ByteBuffer buffer) {
        network.execute(() -> {
            try {
                byte[] chunk = new byte[buffer.remaining()];
                int count = body == null ? -1 : body.read(chunk);
                if (count < 0) {
                    done = true;
                    connection.disconnect();
                    post(() -> callback.onSucceeded(this, info));
                } else {
                    buffer.put(chunk, 0, count);
                    post(() -> callback.onReadCompleted(this, info, buffer));
                }
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    @Override
    public void cancel() {
        if (done) {
            return;
        }
        canceled = true;
        done = true;
        if (connection != null) {
            connection.disconnect();
        }
        post(() -> callback.onCanceled(this, info));
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void getStatus(UrlRequest.StatusListener listener) {
        // Cronet reports the request's load state as it goes; this gives only IDLE before
        // completion and INVALID after.
        post(() -> listener.onStatus(done ? UrlRequest.Status.INVALID : UrlRequest.Status.IDLE));
    }

    private void fail(Exception e) {
        if (canceled) {
            return;
        }
        done = true;
        // Failures arrive as a plain CronetException carrying the cause, not as Cronet's
        // NetworkException with an error code, and a throwing callback also lands here rather than
        // as a CallbackException.
        CronetException error = new CronetException("Request failed: " + e.getMessage(), e) { };
        post(() -> callback.onFailed(this, info, error));
    }

    private interface Step {
        void run() throws Exception;
    }

    private void post(Step step) {
        executor.execute(() -> {
            try {
                step.run();
            } catch (Exception e) {
                if (!done) {
                    fail(e);
                }
            }
        });
    }
}
