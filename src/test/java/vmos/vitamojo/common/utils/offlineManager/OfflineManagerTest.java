/*
 * Runs OfflineManager against a local server that publishes a version. The constructor takes the
 * version URL, the download-link prefix, the base URL to serve and a Cronet engine.
 * fetchNewVersion resolves to whether a new archive was downloaded, and updateLocalRepository must
 * follow it to unpack the archive. serveFile answers only while enabled and only for URLs under
 * the base. The second test serves the zip in chunks from a JDK HttpServer, with no
 * Content-Length.
 */
package vmos.vitamojo.common.utils.offlineManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.chromium.net.CronetEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vmos.vitamojo.app.Page;

/**
 * A new version is checked, its link fetched, the zip downloaded and unpacked, and the
 * WebView's requests for the web app's domain are served from the copy; an unchanged version
 * downloads nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineManagerTest {
    @Test
    public void downloadsUnpacksAndServesANewVersionOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            String base = "http://127.0.0.1:" + server.port();
            server.publishOfflineVersion("3", "<html>v3</html>");
            CronetEngine engine = new CronetEngine.Builder(activity).build();
            OfflineManager manager = new OfflineManager(activity, base + "/offline/version", base + "/build/download/", base + "/pos2/", engine);

            // The progress callback is ignored; a new version completes with true within the
            // ten-second bound.
            assertTrue(manager.fetchNewVersion(step -> { }).toCompletableFuture().get(10, TimeUnit.SECONDS));
            // Unpacking is a separate call after the fetch; only then does getOfflineVersion
            // report "3".
            manager.updateLocalRepository();
            assertEquals("3", manager.getOfflineVersion());

            // While disabled, serveFile returns null even for a URL under the base, leaving the
            // WebView to load it itself.
            assertNull(manager.serveFile(base + "/pos2/orders"));
            manager.setIsEnabled(true);
            // The query string is dropped and the route is answered with index.html as text/html.
            WebResourceResponse page = manager.serveFile(base + "/pos2/orders?x=1");
            assertEquals("text/html", page.getMimeType());
            assertEquals("<html>v3</html>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
            // A host other than the base's is never served, even when enabled.
            assertNull(manager.serveFile("http://elsewhere.example/pos2/"));
            manager.setIsEnabled(false);

            // The recorded requests are drained so the count below covers only the second check.
            server.takeRequests();
            assertFalse(manager.fetchNewVersion(step -> { }).toCompletableFuture().get(10, TimeUnit.SECONDS));
            // Exactly one request is made for an unchanged version: the version check, with no
            // link fetch and no download.
            assertEquals(1, server.takeRequests().size());
        }
    }

    @Test
    public void downloadsAnArchiveSentWithoutAContentLength() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            String base = "http://127.0.0.1:" + server.port();
            server.publishOfflineVersion("4", "<html>v4</html>");
            // This download server sends the zip in chunks, without a Content-Length header.
            HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // With length 0, sendResponseHeaders makes the JDK server send a chunked body of any
            // size; the handler answers every path with the zip the main server keeps under
            // "/build/4.zip".
            chunked.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(server.replies.get("/build/4.zip"));
                }
            });
            chunked.start();
            // The download link for version 4 is replaced so that its URL points at the chunked
            // server.
            server.reply("/build/download/4", "{\"url\":\"http://127.0.0.1:" + chunked.getAddress().getPort() + "/4.zip\"}");
            try {
                OfflineManager manager = new OfflineManager(activity, base + "/offline/version", base + "/build/download/", base + "/pos2/",
                        new CronetEngine.Builder(activity).build());
                assertTrue(manager.fetchNewVersion(step -> { }).toCompletableFuture().get(10, TimeUnit.SECONDS));
                manager.updateLocalRepository();
                assertEquals("4", manager.getOfflineVersion());
            } finally {
                // stop(0) ends the chunked server at once, even when an assertion above failed.
                chunked.stop(0);
            }
        }
    }
}
