/*
 * Builds a Cronet request to linkUrl with the tenant UUID appended, hands it a fresh
 * RequestCallback, and returns that callback's stage, which completes with the response body
 * parsed as JSON or completes exceptionally.
 */
package vmos.vitamojo.common.utils.offlineManager.api;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import org.chromium.net.CronetEngine;
import org.json.JSONObject;

public class LinkFetcher {

    private final CronetEngine cronetEngine;
    private final Executor executor;
    private final String linkUrl;

    public LinkFetcher(CronetEngine cronetEngine, Executor executor, String linkUrl) {
        this.cronetEngine = cronetEngine;
        this.executor = executor;
        this.linkUrl = linkUrl;
    }

    public CompletionStage<JSONObject> getLink(String tenantUUID) {
        RequestCallback callback = new RequestCallback();
        // This is plain concatenation, so any separator between the base URL and the UUID must
        // already be part of linkUrl.
        cronetEngine.newUrlRequestBuilder(linkUrl + tenantUUID, callback, executor).build().start();
        return callback.getAsync();
    }
}
