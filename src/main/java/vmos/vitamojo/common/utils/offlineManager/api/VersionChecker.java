/*
 * Sends a request to a caller-supplied URL through Cronet and returns a stage that completes with
 * the response body parsed as a JSONObject, or completes exceptionally on failure, cancellation or
 * unparsable JSON.
 */
package vmos.vitamojo.common.utils.offlineManager.api;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import org.chromium.net.CronetEngine;
import org.json.JSONObject;

public class VersionChecker {

    private final CronetEngine cronetEngine;
    private final Executor executor;

    public VersionChecker(CronetEngine cronetEngine, Executor executor) {
        this.cronetEngine = cronetEngine;
        this.executor = executor;
    }

    public CompletionStage<JSONObject> getLastVersion(String url) {
        RequestCallback callback = new RequestCallback();
        cronetEngine.newUrlRequestBuilder(url, callback, executor).build().start();
        return callback.getAsync();
    }
}
