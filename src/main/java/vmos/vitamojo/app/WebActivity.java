/*
 * Hosts the web app in a WebView and links it to the device. On creation it reads the base URL
 * from configuration, configures the WebView and passes accessibility events to the page as posted
 * web messages. configWebView applies the settings, the JavaScript bridge named "Android", a
 * media-permission rule tied to the base URL's origin, and a CustomWebViewClient subclass that is
 * created once and then reused. That client does a one-time setup on the first finished page whose
 * URL contains "vmos": it fetches device info, downloads a config JSON, writes its values into the
 * page's localStorage, then records the run in shared preferences and reloads. Pages are loaded
 * through loadURL, which can first wait for the offline manager to fetch and apply a new bundle,
 * and cleanUp rebuilds the WebView from scratch at the last loaded URL.
 */
package vmos.vitamojo.app;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import vmos.vitamojo.common.CybeTraDataManager;
import vmos.vitamojo.common.accessibility.Accessibility;
import vmos.vitamojo.common.utils.DynatraceWrapper.CustomDTXActionInterface;
import vmos.vitamojo.common.utils.DynatraceWrapper.DTXActionName;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;
import vmos.vitamojo.common.utils.VMOSUtils;
import vmos.vitamojo.common.utils.webView.BootProgressBar;
import vmos.vitamojo.common.utils.webView.CustomWebViewClient;

public class WebActivity extends BaseBarcodeActivity {
    /**
     * Tag passed to the CustomWebViewClient.
     */
    String trackingTag = "WebView";
    /**
     * Loading overlay; showLoadingDialog replaces it and the client's onLoad dismisses it.
     */
    private BootProgressBar proDialog;
    /**
     * URL loaded when no specific one is given; loadUrl updates it, and its scheme and authority
     * decide which origin is granted media permissions.
     */
    private String baseUrl;
    private CustomWebViewClient customWebViewClient;
    private String sessionIdPrefix;
    private static final Pattern STORE_UUID_PATTERN = Pattern.compile("/store/([a-f0-9\\-]+)/");
    /**
     * Set by onPageFinished; cleanUp and refresh use it to return to the same page.
     */
    private String lastLoadedUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prefix the application generated, hashed before it is given to the web client.
        sessionIdPrefix = ((MyApplication) getApplication()).getSessionIdPrefix();
        // Get base URL from configuration
        baseUrl = getConfiguration().getUrl();

        // Setup WebView with initial configuration
        configWebView(true, null);

        // Both listeners below post JSON messages to the page, and each works out the target
        // origin from the current URL at the time of the event.
        Accessibility accessibility = new Accessibility(getApplicationContext());

        accessibility.init();

        accessibility.addAccessibilityServiceConnectionListener((isConnected) ->
        {
            try {
                JSONObject message = new JSONObject();
                JSONObject payload = new JSONObject();
                message.put("type", "headphonesPlugged");

                payload.put("value", isConnected);

                message.put("payload", payload);

                URI uri = URI.create(getWebView().getUrl());
                String origin = uri.getScheme() + "://" + uri.getHost();

                if (uri.getPort() != -1) {
                    origin += ":" + uri.getPort();
                }

                Uri uriOrigin = Uri.parse(origin);

                getWebView().postWebMessage(new WebMessage(message.toString()), uriOrigin);
            } catch (Exception e) {
                // If no page is loaded, getUrl is null and URI.create throws; the catch logs it
                // and the message is dropped.
                Log.d("WebActivity", "Error while sending accessibility event", e);
            }
        });

        // Uses the same origin logic as above, with a message that carries only its type.
        accessibility.addAccessibilityInteractionsListener(() ->
        {
            try {
                JSONObject message = new JSONObject();
                message.put("type", "accessibilityInteraction");
                URI uri = URI.create(getWebView().getUrl());
                String origin = uri.getScheme() + "://" + uri.getHost();

                if (uri.getPort() != -1) {
                    origin += ":" + uri.getPort();
                }

                Uri uriOrigin = Uri.parse(origin);
                getWebView().postWebMessage(new WebMessage(message.toString()), uriOrigin);
            } catch (Exception e) {
                Log.d("WebActivity", "Error while sending accessibility interaction event", e);
            }
        });
    }

    @Override
    public void setZoomLevel(float screenScaleFactor, float textScaleFactor) {
        // screenScaleFactor is a percentage: 125 gives a viewport scale of 1.25, set as the
        // initial, minimum and maximum scale so the user cannot zoom. textScaleFactor is cast
        // straight to the WebView's text-zoom percentage, dropping any fraction.
        float actualZoom = screenScaleFactor / 100f;
        // Rewrites the existing viewport meta tag, or adds one to the head if the page has none.
        this.evaluateJavascript("(() => {" +
                "  var meta = document.querySelector('meta[name=viewport]');" +
                "  var content = 'width=device-width, initial-scale=" + actualZoom + ", " +
                "maximum-scale=" + actualZoom + ", minimum-scale=" + actualZoom + ", user-scalable=no';" +
                "  if (meta) {" +
                "    meta.setAttribute('content', content);" +
                "  } else {" +
                "    meta = document.createElement('meta');" +
                "    meta.name = 'viewport';" +
                "    meta.content = content;" +
                "    document.head.appendChild(meta);" +
                "  }" +
                "})()", true, "ViewportZoom");
        this.getWebView().getSettings().setTextZoom((int) textScaleFactor);
    }

    @Override
    public void evaluateJavascript(String js, boolean enableDTX, String traceTag) {
        // Puts js after a return inside try/catch, so a thrown error comes back as its message
        // instead of being lost. Because it follows return, js must be a single expression.
        String wrappedJs = "(() => {" +
                "try { return " + js + " }" +
                " catch (e) { console.log(e); return e.message; }" +
                "" +
                "})()";
        // The action opened here is closed in the result callback, so each call's action lasts
        // until the WebView reports the result.
        CustomDTXActionInterface customDTXAction = DynatraceWrapper.getInstance().enterAction(DTXActionName.WEBVIEW.getAction())
                .reportValue("evaluateJavascript", js);
        // WebView.evaluateJavascript has to run on the UI thread; runOnUiThread lets callers on
        // background futures, such as the config setup, use this method.
        runOnUiThread(() -> getWebView().evaluateJavascript(wrappedJs, (result) -> {
            customDTXAction.reportValue("executionResult", result).leaveAction();
            Log.d(traceTag, result);
        }));
    }

    public void setLastLoadedUrl(String url) {
        this.lastLoadedUrl = url;
    }

    public String getLastLoadedUrl() {
        return this.lastLoadedUrl;
    }

    public String getCurrentUrl() {
        return this.getWebView().getUrl();
    }

    @Override
    public Optional<String> extractStoreUUID() {
        String url = getCurrentUrl();
        if (url == null) {
            return Optional.empty();
        }
        // find, not matches, lets the pattern appear anywhere in the URL; only the first match is
        // returned.
        Matcher matcher = STORE_UUID_PATTERN.matcher(url);

        if (matcher.find()) {
            // Extract the first capturing group containing the UUID
            return Optional.ofNullable(matcher.group(1));
        }

        // Return empty if no match found
        return Optional.empty();
    }

    @Override
    public void setOfflineStatus(Boolean isOffline) {
        getOfflineManager().setIsEnabled(isOffline);
    }
    @Override
    public void reloadWebView() {
        // Same flow as loadURL's asynchronous path, but it reloads the current page instead of
        // loading a chosen URL.
        showLoadingDialog();
        getOfflineManager().fetchNewVersion((String progressMessage) -> {
        }).thenAccept((isReadyToUpdate) -> {
            if (isReadyToUpdate) {
                getOfflineManager().updateLocalRepository();
            }

            // Load the URL after updating offline manager settings
            String currentUrl = getCurrentUrl();
            // A missing or blank page has nothing to reload, so the base URL is loaded instead.
            if (currentUrl == null || currentUrl.equals("about:blank")) {
                getWebView().loadUrl(baseUrl);
            } else {
                getWebView().reload();
            }
        });
    }

    /**
     * Configure WebView with required settings and client
     */
    private void configWebView(Boolean refreshOffline, String forceUrl) {
        // Lets pages play media without a tap.
        getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Remote debugging of web contents is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // Add JavaScript interface
        getWebView().addJavascriptInterface(getJavaScriptInterface(), "Android");

        // Load URL - with or without offline updates
        loadURL(this.getWebView(), refreshOffline, forceUrl);

        // Setup WebViewClient and WebChromeClient
        getWebView().setWebViewClient(new WebViewClient());
        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only the web app's own origin (scheme, host and port of the URL it is loaded
                // from) gets the camera or microphone it asks for; any other origin is denied.
                Uri appUrl = Uri.parse(baseUrl);
                if (Objects.equals(request.getOrigin().getScheme(), appUrl.getScheme())
                        && Objects.equals(request.getOrigin().getAuthority(), appUrl.getAuthority())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });
        // Together with setSaveFormData(false), this keeps typed form values from being stored.
        getWebView().clearFormData();

        WebSettings webSettings = getWebView().getSettings();
        webSettings.setSaveFormData(false);
        // DOM storage has to be on for the localStorage writes made by the first-run setup.
        webSettings.setDomStorageEnabled(true);

        // Standard WebView settings
        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Clear cache and history
        getWebView().clearCache(true);
        // Runs on every configure, including after cleanUp has built a new view.
        getWebView().clearHistory();

        getWebView().setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Create client if needed
        if (this.customWebViewClient == null) {
            this.customWebViewClient = new CustomWebViewClient(
                    this,
                    getWebView(),
                    trackingTag,
                    getOfflineManager(),
                    VMOSUtils.getSessionHash(sessionIdPrefix)
            ) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // First-run setup from the remote config file
                    setLastLoadedUrl(url);
                    // The setup runs only on a page whose URL contains "vmos" in any letter case,
                    // and only while the "hasRunOnce" preference is false.
                    boolean isNonDefaultPage = url.toLowerCase().contains("vmos");
                    boolean hasRun = hasRunOnce();

                    if (isNonDefaultPage && !hasRun) {
                        try {
                            // The device info's site_name (or "default") is added to the config
                            // host URL with a fixed token query; for example, site "main" gives
                            // host + "main?token=…".
                            new CybeTraDataManager(view.getContext())
                                    .fetchDeviceInfoPromise()
                                    .thenApply((deviceInfo) -> {
                                        String siteName = deviceInfo.optString("site_name", "default");
                                        String configUrl = getConfiguration().getConfigHostUrl() + siteName + "?token=TOKEN_PLACEHOLDER";
                                        Log.d("CustomWebView", "Constructed endpoint: " + configUrl);
                                        return configUrl;
                                    })
                                    .thenCompose((configUrl) -> fetchConfigFromEndpoint(configUrl))
                                    .thenAccept((jsonString) -> {
                                        try {
                                            JSONObject config = new JSONObject(jsonString);
                                            // optString with a null default gives null for a
                                            // missing key.
                                            String refreshToken = config.optString("userRefreshToken", null);
                                            String tenantUUID = config.optString("tenantUUID", null);
                                            JSONObject initialState = config.optJSONObject("initialState");

                                            // The value is wrapped in literal double quotes and
                                            // then JSONObject.quote turns it into a JavaScript
                                            // string literal, so localStorage holds JSON text:
                                            // tenant abc is stored as "abc" with the quotes.
                                            evaluateJavascript("localStorage.setItem('vm/refreshToken', " + JSONObject.quote("\"" + refreshToken + "\"") + ");", true, "Setup from Config File");
                                            evaluateJavascript("localStorage.setItem('vm/tenantUUID', " + JSONObject.quote("\"" + tenantUUID + "\"") + ");", true, "Setup from Config File");

                                            JSONObject payment = initialState != null ? initialState.optJSONObject("payment") : null;
                                            JSONObject printer = initialState != null ? initialState.optJSONObject("printer") : null;
                                            // Without initialState, the orientation is an empty
                                            // string and is still passed on below.
                                            String orientation = initialState != null ? initialState.optString("orientation") : "";

                                            if (payment != null) {
                                                evaluateJavascript("localStorage.setItem('vm/terminalId', " + JSONObject.quote("\"" + payment.optString("terminalId", "") + "\"") + ");", true, "Setup from Config File");
                                                evaluateJavascript("localStorage.setItem('vm/storeId', " + JSONObject.quote("\"" + payment.optString("storeId", "") + "\"") + ");", true, "Setup from Config File");
                                                evaluateJavascript("localStorage.setItem('vm/merchantId', " + JSONObject.quote("\"" + payment.optString("merchantId", "") + "\"") + ");", true, "Setup from Config File");
                                                // These three keys are quoted only once, so the raw
                                                // text is stored without the extra quotes.
                                                evaluateJavascript("localStorage.setItem('vm/paymentProviderUrl', " + JSONObject.quote(payment.optString("paymentProviderUrl", "")) + ");", true, "Setup from Config File");
                                                evaluateJavascript("localStorage.setItem('vm/acceptOffline', " + JSONObject.quote(payment.optString("acceptOffline", "")) + ");", true, "Setup from Config File");
                                                evaluateJavascript("localStorage.setItem('vm/paymentExtra', " + JSONObject.quote(payment.optString("paymentExtra", "")) + ");", true, "Setup from Config File");
                                            }

                                            if (printer != null) {
                                                evaluateJavascript("localStorage.setItem('vm/printerName', " + JSONObject.quote(printer.optString("name", "")) + ");", true, "Setup from Config File");
                                                evaluateJavascript("localStorage.setItem('vm/printerTarget', " + JSONObject.quote(printer.optString("target", "")) + ");", true, "Setup from Config File");
                                            }

                                            try {
                                                JSONObject orientationUpdate = new JSONObject();
                                                orientationUpdate.put("orientation", orientation);
                                                // The orientation message names console.log as both
                                                // its success and its error callback.
                                                orientationUpdate.put("success", "console.log");
                                                orientationUpdate.put("error", "console.log");
                                                getOrientationHandler().handleOrientationUpdate(orientationUpdate.toString());
                                                // String.valueOf turns a missing initialState into
                                                // the text "null".
                                                saveWebSettings(String.valueOf(config.optJSONObject("initialState")));
                                            } catch (Exception e) {
                                                // Anything thrown here is rethrown unchecked, so
                                                // markRunOnce is skipped, the future completes
                                                // exceptionally and is logged, and the setup runs
                                                // again on the next matching page.
                                                throw new RuntimeException(e);
                                            }

                                            // Set only after all writes are queued; fetch and JSON
                                            // parse failures leave the flag unset, so the setup is
                                            // tried again.
                                            markRunOnce();

                                            // Reloads after one second so the page restarts with
                                            // the stored values; the writes were queued on the UI
                                            // thread before this.
                                            new Handler(Looper.getMainLooper()).postDelayed(() -> view.reload(), 1000);

                                        } catch (JSONException e) {
                                            Log.e("CustomWebView", "Error parsing config JSON", e);
                                        }
                                    })
                                    .exceptionally((ex) -> {
                                        Log.e("CustomWebView", "Error retrieving configuration", ex);
                                        return null;
                                    });
                        } catch (Exception ignored) {
                            // Only an exception thrown while the chain is being built lands here,
                            // and it marks the setup as done so it is not retried.
                            markRunOnce();
                        }
                    }

                    // Call original method to maintain normal behavior
                    super.onPageFinished(view, url);
                }

                private CompletableFuture<String> fetchConfigFromEndpoint(String endpoint) {
                    // Runs on the common ForkJoin pool. A status other than 200, a connect or read
                    // taking over 10 seconds, or any IO error ends in a RuntimeException that
                    // fails the future.
                    return CompletableFuture.supplyAsync(() -> {
                        try {
                            java.net.URL url = new java.net.URL(endpoint);
                            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                            try {
                                conn.setRequestMethod("GET");
                                conn.setConnectTimeout(10000);
                                conn.setReadTimeout(10000);
                                int responseCode = conn.getResponseCode();
                                if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
                                    try (java.io.BufferedReader in = new java.io.BufferedReader(
                                            new java.io.InputStreamReader(conn.getInputStream()))) {
                                        StringBuilder response = new StringBuilder();
                                        String inputLine;
                                        while ((inputLine = in.readLine()) != null) {
                                            // Lines are joined without separators, so newlines in
                                            // the body are dropped, which JSON parsing tolerates.
                                            response.append(inputLine);
                                        }
                                        return response.toString();
                                    }
                                } else {
                                    throw new RuntimeException("HTTP error code: " + responseCode);
                                }
                            } finally {
                                // disconnect runs whether the read succeeded or threw.
                                conn.disconnect();
                            }
                        } catch (Exception e) {
                            throw new RuntimeException("Error fetching config from endpoint", e);
                        }
                    });
                }

                @Override
                protected void onConnectionRetry() {
                    proDialog.setMessage("RETRYING_CONNECTION");
                }

                @Override
                public void onLoad() {
                    if (!isDestroyed()) {
                        proDialog.dismiss();
                    }
                }

                @Override
                public void cleanUp() {
                    // webView is the client's own field, which this method replaces below.
                    if (webView == null) return;
                    try {
                        // The last finished URL is read before the old view is destroyed, so the
                        // new view reopens that page.
                        final String lastUrl = (lastLoadedUrl != null) ? lastLoadedUrl : baseUrl;
                        ViewGroup parent = (ViewGroup) webView.getParent();
                        if (parent != null) {
                            parent.removeView(webView);
                        }
                        // Remove all listeners and bridges
                        webView.setWebChromeClient(null);
                        webView.setWebViewClient(null);
                        webView.removeJavascriptInterface("Android");

                        // Clear WebView contents
                        webView.removeAllViews();

                        // Destroy WebView instance
                        webView.destroy();

                        // The new view is stored both in the client field and in the activity and
                        // becomes the whole content view; configWebView with false then loads
                        // lastUrl directly, without an offline check.
                        webView = new WebView(WebActivity.this);
                        WebActivity.this.setWebView(webView);
                        WebActivity.this.setContentView(this.webView);
                        Log.i("WebView", "cleanup and recreation successful");
                        configWebView(false, lastUrl);
                    } catch (Exception e) {
                        Log.e("WebView", "Error cleaning up WebView", e);
                    }
                }

                @Override
                public void refresh() {
                    // Reloads the last finished page with a fresh loading dialog, which onLoad
                    // later dismisses.
                    final String lastUrl = (lastLoadedUrl != null) ? lastLoadedUrl : baseUrl;
                    showLoadingDialog();
                    webView.loadUrl(lastUrl);
                }
            };
        }

        getWebView().setWebViewClient(this.customWebViewClient);
    }

    /**
     * Load a URL in the WebView
     */
    @Override
    public void loadUrl(String url) {
        // baseUrl changes before the load, so later fallbacks and the media-permission check
        // follow the new domain.
        baseUrl = url;
        // Posted to the view's queue, so this can be called from any thread.
        getWebView().post(() -> {
            getWebView().loadUrl(url);
        });
    }

    private void showLoadingDialog() {
        // Any earlier dialog is dismissed first, so this activity shows at most one overlay.
        if (proDialog != null) {
            proDialog.dismiss();
        }
        proDialog = new BootProgressBar(this);
        proDialog.show();
    }

    /**
     * Main method for loading URLs
     *
     * @param refreshBundle Whether to refresh offline resources
     * @param url           Specific URL to load
     */
    private void loadURL(WebView webView, Boolean refreshBundle, String url) {
        // With refreshBundle false, the page loads right away on the view's queue, using url or,
        // if url is null, baseUrl.
        if (!refreshBundle) {
            // Fast path for immediate loading
            String urlToLoad = url != null ? url : baseUrl;
            webView.post(() -> webView.loadUrl(urlToLoad));
            return;
        }

        // Show loading UI
        showLoadingDialog();

        // Async path with offline resource checking
        getOfflineManager().fetchNewVersion((String progress) -> {
            // Progress text from the fetch is shown in the dialog as it arrives.
            proDialog.setMessage(progress);
        }).thenAccept((isOfflineReady) -> {
            String targetUrl = url;
            // When a new version is ready, the local repository is updated before the load is
            // posted.
            if (isOfflineReady) {
                // Update local files if needed
                proDialog.setMessage("UPDATING_LOCAL_FILES");
                getOfflineManager().updateLocalRepository();
            }

            // Use provided URL or fall back to base URL
            if (targetUrl == null) {
                targetUrl = baseUrl;
            }

            // Update UI based on which portal we're loading
            String finalUrl = targetUrl;
            proDialog.setMessage(finalUrl.contains("pos") ? "LOADING_POS" : "LOADING_KIOSK");

            // Load the URL after updating offline manager settings
            webView.post(() -> {
                webView.loadUrl(finalUrl);
            });
        });

        Map<String, String> additionalData = new HashMap<>();

        additionalData.put("initiatePosUrlLoad", VMOSUtils.getSessionHash(sessionIdPrefix));
    }


    private boolean hasRunOnce() {
        // The flag lives in the private "vmAppPrefs" file, so it survives restarts and the setup
        // runs once until app data is cleared.
        SharedPreferences sharedPref = getSharedPreferences("vmAppPrefs", MODE_PRIVATE);
        return sharedPref.getBoolean("hasRunOnce", false);
    }

    private void markRunOnce() {
        SharedPreferences sharedPref = getSharedPreferences("vmAppPrefs", MODE_PRIVATE);
        // apply saves to disk in the background, but hasRunOnce sees the new value at once.
        sharedPref.edit().putBoolean("hasRunOnce", true).apply();
    }
}
