/*
 * Turns a JSON payload into a Cronet POST to a fixed URL and starts it without waiting. The same
 * executor runs both the upload provider and the RequestCallback events. The outcome is only
 * printed to standard output once the callback's future settles.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper.Logger.api;

import java.util.Map;
import java.util.concurrent.Executor;

import org.chromium.net.CronetEngine;
import org.chromium.net.UploadDataProviders;
import org.chromium.net.UrlRequest;
import org.json.JSONObject;

public class SendLogsRequest {

    private final CronetEngine cronetEngine;
    private final String logsRequestUrl;
    private final Executor executor;

    public SendLogsRequest(CronetEngine cronetEngine,
                             String logsRequestUrl,
                             Executor executor) {
        this.cronetEngine = cronetEngine;
        this.logsRequestUrl = logsRequestUrl;
        this.executor = executor;
    }

    // Send logs as a JSON POST request
    public void sendLogs(Map<String, String> headers, JSONObject payload) {
        // getBytes with no argument encodes with the platform default charset.
        byte[] postData = payload.toString().getBytes();
        RequestCallback callback = new RequestCallback();
        UrlRequest.Builder requestBuilder = cronetEngine.newUrlRequestBuilder(
                this.logsRequestUrl,
                callback,
                this.executor
        );

        requestBuilder
                .setHttpMethod("POST")
                .setUploadDataProvider(UploadDataProviders.create(postData), this.executor)
                .addHeader("Content-Type", "application/json")
                .addHeader("platform", "android-native");

        // Add headers to the request
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Caller headers are added after the fixed Content-Type and platform headers.
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        // Build the request
        UrlRequest request = requestBuilder.build();

        // Start the request
        request.start();

        // Print the response or the error once the request completes
        callback.getAsync().thenAccept(response -> {
            // sendLogs has already returned by the time this runs, so the printed line is the only
            // trace of the outcome.
            if (response != null) {
                System.out.println("Response: " + response);
            }
        }).exceptionally(e -> {
            System.out.println("Error: " + e.getMessage());
            return null;
        });
    }
}
