// Stand-in Cronet provider (no Cronet engine runs on a JVM): serves Cronet requests through java.net.HttpURLConnection.
package org.chromium.net.jvm;

import android.content.Context;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.RequestFinishedInfo;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;
import org.chromium.net.impl.CronetEngineBase;
import org.chromium.net.impl.CronetEngineBuilderImpl;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JvmCronetEngine extends CronetEngineBase {
    private final String userAgent;
    private final ExecutorService network = Executors.newCachedThreadPool();

    JvmCronetEngine(String userAgent) {
        this.userAgent = userAgent;
    }

    static class Builder extends CronetEngineBuilderImpl {
        Builder(Context context) {
            super(context);
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new JvmCronetEngine(getDefaultUserAgent());
        }
    }

    @Override
    protected ExperimentalUrlRequest createRequest(String url, UrlRequest.Callback callback, Executor executor, int priority,
            Collection<Object> annotations, boolean disableCache, boolean disableConnectionMigration, boolean allowDirectExecutor,
            boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet, int trafficStatsUid,
            RequestFinishedInfo.Listener requestFinishedListener, int idempotency, long networkHandle, String method,
            ArrayList<Map.Entry<String, String>> headers, UploadDataProvider uploadDataProvider, Executor uploadDataProviderExecutor,
            byte[] dictionarySha256Hash, ByteBuffer dictionary, String dictionaryId) {
        // Of the request settings only the URL, method, headers, upload and callback executor
        // reach the request; priority, cache, traffic stats tags, network handle, finished-info
        // listener and dictionary are dropped here, where Cronet applies them.
        return new JvmUrlRequest(url, method, headers, userAgent, uploadDataProvider, callback, executor, network);
    }

    @Override
    protected ExperimentalBidirectionalStream createBidirectionalStream(String url, BidirectionalStream.Callback callback,
            Executor executor, String method, List<Map.Entry<String, String>> headers, int priority,
            boolean delayRequestHeadersUntilFirstFlush, Collection<Object> annotations, boolean trafficStatsTagSet,
            int trafficStatsTag, boolean trafficStatsUidSet, int trafficStatsUid, long networkHandle) {
        throw new UnsupportedOperationException("Bidirectional streams are not supported");
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback,
            Executor executor) {
        throw new UnsupportedOperationException("Bidirectional streams are not supported");
    }

    @Override
    public String getVersionString() {
        return "JvmCronet/1";
    }

    @Override
    public void shutdown() {
        network.shutdown();
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
    }

    @Override
    public void stopNetLog() {
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        // Answering null for every protocol leaves java.net.URL on its built-in handlers, where
        // Cronet's factory would route http and https through its own stack.
        return protocol -> null;
    }
}
