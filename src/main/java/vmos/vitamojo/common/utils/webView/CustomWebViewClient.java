package vmos.vitamojo.common.utils.webView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import vmos.vitamojo.common.INTENT_REQ_ID;
import vmos.vitamojo.common.R;
import vmos.vitamojo.common.utils.DynatraceWrapper.CustomDTXActionInterface;
import vmos.vitamojo.common.utils.DynatraceWrapper.DTXActionName;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;
import vmos.vitamojo.common.utils.ThreadManager;
import vmos.vitamojo.common.utils.offlineManager.OfflineManager;

/**
 * Base WebViewClient that routes every request through the OfflineManager, reports load timing and
 * errors to a Dynatrace action, and retries the page while the device is offline and offline
 * serving is unavailable. A white full-screen overlay added to the activity hides the page while a
 * retry is pending, and a one-thread scheduler reloads the current URL after 2 seconds on the
 * WebView's thread. LoadingTracker links the callbacks: a retry marks the load as failed so the
 * next onPageFinished is skipped, and only a clean finish hides the overlay and calls onLoad.
 * Subclasses supply the UI hooks and the cleanUp after renderer loss, and shutdown stops the
 * scheduler.
 */
public abstract class CustomWebViewClient extends WebViewClient {

    private final String trackingTag;
    private final String sessionHash;
    private final AppCompatActivity activity;
    private final OfflineManager offlineManager;
    /**
     * startConnectionRetry reads this view's current URL and reloads it.
     */
    protected WebView webView;
    /**
     * This executor only delays reloads; in the code shown, shutdown is the only call that stops
     * it.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Overlay that covers the activity while a retry is pending.
     */
    private final FrameLayout frameLayout;
    private final LoadingTracker loadingTracker = new LoadingTracker();

    /**
     * Set in onPageStarted and read in onPageFinished; for example, a start at 1000 ms and a
     * finish at 3500 ms reports 2500.
     */
    private long startTime;

    public CustomWebViewClient(
            AppCompatActivity activity,
            WebView webView,
            String trackingTag,
            OfflineManager offlineManager,
            String sessionHash
    ) {
        super();
        this.activity = activity;
        this.trackingTag = trackingTag;
        this.sessionHash = sessionHash;
        this.webView = webView;
        this.offlineManager = offlineManager;
        this.scheduler = Executors.newScheduledThreadPool(1, ThreadManager.createNamedThreadFactory("WebView-Retry"));

        frameLayout = new FrameLayout(activity);
        // addContentView layers the overlay over the existing content and bringToFront keeps it on
        // top; it stays GONE until startConnectionRetry shows it.
        activity.addContentView(frameLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
        frameLayout.bringToFront();
        frameLayout.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        CustomDTXActionInterface action = DynatraceWrapper.getInstance().getAction(DTXActionName.WEBVIEW.getAction());
        // Everything after the last '/' is reported, so ".../tenant/v1/tenant-channels/abc"
        // reports "abc", and any query string would be included.
        if(url.contains("/tenant/v1/tenant-channels") && action != null){
            action.reportValue("tenantUUID", url.substring(url.lastIndexOf('/') + 1));
        }
        if(url.contains("/tenant/v1/stores") && action != null){
            action.reportValue("storeUUID", url.substring(url.lastIndexOf('/') + 1));
        }

        // The WebView uses whatever serveFile returns; a null response lets the WebView load the
        // resource from the network as usual.
        return this.offlineManager.serveFile(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("WebView", "onPageStarted: " + url);
        super.onPageStarted(view, url, favicon);
        System.out.println("[CR] onPageStarted..");
        startTime = System.currentTimeMillis();
        Log.d(trackingTag, "onPageStarted.."+url);

        Map<String, String> params = new HashMap<>();
        params.put("onPageStarted", sessionHash);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // A retried load still reaches onPageFinished. Clearing the flag here lets the next
        // finish, from the scheduled reload, count; returning early keeps the overlay up and skips
        // onLoad.
        if(loadingTracker.isLoadingFailed()){
            loadingTracker.setLoadingFailed(false);
            return;
        }

        // After a successful load, shouldRetry stays false, so later errors never start another
        // retry.
        loadingTracker.setLoaded();
        frameLayout.setVisibility(View.GONE);

        onLoad();

        System.out.println("[CR] onPageFinished..");

        // Missing READ_PHONE_STATE and CAMERA permissions are requested together in one prompt
        // under a single request code.
        List<String> permissionsToRequest = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(android.Manifest.permission.CAMERA);
        }

        if(!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(
                    activity,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    INTENT_REQ_ID.REQUEST_CODE.INTENT_REQ_ID
            );
        }

        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(android.Manifest.permission.VIBRATE);
        }

        long endTime = System.currentTimeMillis();
        long pageLoadTime = endTime - startTime;
        Log.d(trackingTag, "onPageFinished..");
        Map<String, String> params = new HashMap<>();
        params.put("onPageFinished", sessionHash);
        params.put("PageLoadTime", pageLoadTime + "_" + sessionHash);

        CustomDTXActionInterface action = DynatraceWrapper
                .getInstance()
                .getAction(DTXActionName.WEBVIEW.getAction());
        // The load time is reported on the same action that got the tenant and store values in
        // shouldInterceptRequest, and then the action is left.
        if(action != null){
            action
                .reportValue("PageLoadTime", String.valueOf(pageLoadTime))
                .leaveAction();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        System.out.println("[CR] onReceivedError..");

        // A retry starts only when there is no validated internet and offline serving cannot help,
        // because it is disabled or has no repository. This callback also fires for failed
        // subresources, not only the main page.
        if (!isInternetAvailable() && (!this.offlineManager.getIsEnabled() || !this.offlineManager.hasOfflineRepository())){
            // shouldRetry stops a second reload from being queued while one is pending, and stops
            // all retries after the first successful load.
            if (loadingTracker.shouldRetry()){
                startConnectionRetry();
            }
        }

        Map<String, String> params = new HashMap<>();
        Log.d(trackingTag, "onReceivedError.." + error.getDescription().toString());
        params.put("onReceivedError", sessionHash);
        params.put("ErrorRequestUrl", request.getUrl().toString());

        // Errors described as net::ERR_BLOCKED_BY_ORB are not reported to Dynatrace.
        if (error.getDescription() != null && !error.getDescription().toString().equals("net::ERR_BLOCKED_BY_ORB"))
            DynatraceWrapper.quickReportError(DTXActionName.WEBVIEW.getAction(), error.getDescription().toString(), null);
    }

    /**
     * Runs the subclass UI hook first, then shows the overlay, marks the load as failed and
     * pending, and reloads after 2 seconds.
     */
    public void startConnectionRetry() {
        onConnectionRetry();

        System.out.println("[CR] startConnectionRetry..");
        frameLayout.setVisibility(View.VISIBLE);

        // The URL is captured now, so the reload targets the page that was showing when the retry
        // started.
        String currentUrl = webView.getUrl();
        loadingTracker.setLoadingFailed(true);
        loadingTracker.setScheduled(true);
        // The scheduler thread only posts; loadUrl runs on the WebView's thread. The pending flag
        // is cleared just before the reload, so if that reload fails too, onReceivedError can
        // queue another one, giving a retry about every 2 seconds until a load succeeds or the
        // offline condition no longer holds.
        scheduler.schedule(() -> webView.post(() -> {
            loadingTracker.setScheduled(false);
            webView.loadUrl(currentUrl);
        }), 2, TimeUnit.SECONDS);
    }

    /**
     * Returns true only for a validated internet network over Wi-Fi, VPN, cellular or Ethernet. A
     * missing ConnectivityManager, no active network, an unvalidated network such as a captive
     * portal, or another transport all give false.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                return capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        }
        return false;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Map<String, String> params = new HashMap<>();
        Log.d(trackingTag, "onReceivedHttpError.." + request.getUrl() + errorResponse.getStatusCode() + errorResponse.getResponseHeaders());
        // Every HTTP error status, including those from subresources, is reported with its reason
        // phrase and code; it never triggers a retry.
        DynatraceWrapper.quickReportError("WebView", errorResponse.getReasonPhrase(), errorResponse.getStatusCode());
        params.put("onReceivedHttpError", sessionHash);
        params.put("httpErrorRequestUrl", request.getUrl().toString());
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The default WebViewClient behaviour cancels the load, so SSL errors are only logged and
        // the page is not shown.
        super.onReceivedSslError(view, handler, error);
        Map<String, String> params = new HashMap<>();
        Log.d(trackingTag, "onReceivedSslError..");
        params.put("onReceivedSslError", sessionHash);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells the framework the app handles the renderer loss; under WebView
        // rules this instance must not be used again, and subclasses release it in cleanUp.
        if(detail.didCrash()){
            System.out.println("Render process gone: crashed");
            DynatraceWrapper.quickReportError(DTXActionName.WEBVIEW.getAction(), "Render process gone: crashed", null);
        } else {
            DynatraceWrapper.quickReportError(DTXActionName.WEBVIEW.getAction(), "Render process gone: exited", null);
            System.out.println("Render process gone: exited");
        }
        cleanUp();
        return true; //means app won't crash if the render process crashes
    }

    public abstract void refresh();
    public abstract void onLoad();
    public abstract void cleanUp();

    /**
     * Calls onConnectionRetry method of subclasses where the UI related logic is implemented
     */
    protected abstract void onConnectionRetry();

    /**
     * Stops the threads used for retry logic
     */
    public void shutdown() {
        // Once the scheduler is shut down, ScheduledThreadPoolExecutor by default still runs a
        // reload that is already scheduled, and a later startConnectionRetry throws
        // RejectedExecutionException.
        if(scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    /**
     * @return Returns true if the scheduler is shutdown, false otherwise
     */
    public boolean isShutdown() {
        return scheduler != null && scheduler.isShutdown();
    }

    private void onWebViewRenderCrashAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error");
        builder.setMessage("Oops something went wrong, please select retry option to load the menu.").setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
