package vmos.vitamojo.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part for the launcher and the job tests: starts the launcher activity as
 * Android does, calls the object it registered on its WebView as "Android", and collects what the
 * app sends back (JavaScript it evaluates, URLs it loads). A WebView shadow that records every
 * evaluateJavascript call stands in for the browser engine.
 */
public class Page {
    /** Everything the app sent to the WebView since the last take(), in order. */
    static final List<String> sent = new ArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (sent) {
                sent.add("js: " + script);
            }
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Each page loads successfully: the shadow reports it to the app's WebViewClient.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
            synchronized (sent) {
                sent.add("load: " + url);
            }
        }
    }

    public final ActivityController<? extends Activity> controller;

    /** Creates, starts and resumes the manifest's launcher activity, then finishes the first page load. */
    public Page() throws Exception {
        resetProcess();
        installProviders();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName("vmos.vitamojo.app.WebActivity");
        // The kiosk's shared storage, which the payment SDK keeps its files on.
        ShadowEnvironment.addExternalDir("sdcard");
        // Every sound the app plays is a short clip to the stand-in media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        controller = Robolectric.buildActivity(launcher, launch).setup();
        // The first page loads once the offline check is done; the shadow WebView then reports
        // the page load to the app's WebViewClient.
        ShadowWebView webView = Shadow.extract(webView());
        for (int i = 0; i < 100 && webView.getLastLoadedUrl() == null; i++) {
            settle();
        }
        settle();
    }

    /**
     * Each Robolectric test is a fresh process to the app, but classes stay loaded: the app's
     * process-wide singletons are cleared so that they bind to this run's activity.
     */
    static void resetProcess() throws Exception {
        String[][] singletons = {
                {"vmos.vitamojo.common.SettingsManager", "settingsManager"},
                {"vmos.vitamojo.common.utils.offlineManager.OfflineManager", "instance"},
                {"vmos.vitamojo.common.pushNotification.CustomNotificationManager", "instance"},
                {"vmos.vitamojo.common.utils.DynatraceWrapper.Logger.DynatraceLogger", "instance"}};
        for (String[] singleton : singletons) {
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Android creates the manifest's content providers (here androidx.startup's, which starts
     * ProcessLifecycleOwner) when the process starts; Robolectric leaves that to its caller.
     */
    @SuppressWarnings("unchecked")
    static void installProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        }
    }

    public Activity activity() {
        return controller.get();
    }

    public WebView webView() throws Exception {
        return (WebView) activity().getClass().getMethod("getWebView").invoke(activity());
    }

    /** Lets posted work and the app's background threads run, the main looper's clock going along. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * One page call: a JavaScriptInterface method name, then optionally its argument as JSON (a
     * JSON string is passed as its text, an object or array as written). Returns the method's
     * return value as text ("(no return value)" for void methods).
     */
    public String call(String line) throws Exception {
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        String name = space < 0 ? trimmed : trimmed.substring(0, space);
        String json = space < 0 ? null : trimmed.substring(space + 1).trim();
        Object bridge = ((ShadowWebView) Shadow.extract(webView())).getJavascriptInterface("Android");
        if (bridge == null) {
            throw new IllegalStateException("no object registered on the WebView as Android");
        }
        Object[] args = new Object[0];
        if (json != null && !json.isEmpty()) {
            Object value = new JSONTokener(json).nextValue();
            args = new Object[] {value instanceof String ? value : json};
        }
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                Object result = method.invoke(bridge, args);
                settle();
                return method.getReturnType() == void.class ? "(no return value)" : String.valueOf(result);
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " argument(s) is not a JavascriptInterface method");
    }

    /** What the app sent to the WebView since the previous take. */
    public static List<String> take() {
        synchronized (sent) {
            List<String> out = new ArrayList<>(sent);
            sent.clear();
            return out;
        }
    }

    /**
     * The servers the app's settings point at (kioskLive.properties: 127.0.0.1:18080): the web-app
     * host, the offline version check and the log endpoint. Each request is recorded.
     */
    public static class LocalServer implements AutoCloseable {
        public final List<String> requests = new ArrayList<>();
        public final Map<String, byte[]> replies = new ConcurrentHashMap<>();
        private final HttpServer server;

        public LocalServer(int port) throws Exception {
            reply("/logs", "{}");
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    in.transferTo(buffer);
                    body = buffer.toString(StandardCharsets.UTF_8);
                }
                String path = exchange.getRequestURI().getPath();
                synchronized (requests) {
                    requests.add(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
                }
                byte[] bytes = replies.getOrDefault(path, "<html><body>web app</body></html>".getBytes(StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        public int port() {
            return server.getAddress().getPort();
        }

        public void reply(String path, String body) {
            replies.put(path, body.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Publishes a version of the web app for the offline manager: the version check, the
         * download link and a zip holding index.html with the given text.
         */
        public void publishOfflineVersion(String version, String html) throws Exception {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("index.html"));
                out.write(html.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            replies.put("/build/" + version + ".zip", zip.toByteArray());
            reply("/build/download/" + version, "{\"url\":\"http://127.0.0.1:" + port() + "/build/" + version + ".zip\"}");
            reply("/offline/version", "{\"version\":\"" + version + "\"}");
        }

        public List<String> takeRequests() {
            synchronized (requests) {
                List<String> out = new ArrayList<>(requests);
                requests.clear();
                return out;
            }
        }

        /** Waits up to the given time for a request whose line starts with prefix. */
        public boolean await(String prefix, Duration timeout) throws InterruptedException {
            long end = System.nanoTime() + timeout.toNanos();
            while (System.nanoTime() < end) {
                synchronized (requests) {
                    for (String request : requests) {
                        if (request.startsWith(prefix)) {
                            return true;
                        }
                    }
                }
                Thread.sleep(50);
            }
            return false;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
