/*
 * Tests first-run provisioning. A stored temporary domain points the app at a local server, a
 * package named after the secure service is installed, and the service the app starts for the
 * token check is run by hand so the app goes on to fetch /config/default. The first test checks
 * that the fetched config reaches the page's storage, the app's settings and orientation, the
 * run-once flag, and exactly one page reload. The second checks that a failed fetch leaves the
 * flag unset and is tried again when the page loads later.
 */
package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.elo.secure.EloAPIService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import vmos.vitamojo.common.SettingsManager;

/**
 * On the first load of a vmos page the device info (cybetra SDK, token checked by the
 * device's secure service) names the site, whose config is fetched into the page's storage and
 * the app's settings before the page reloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class ProvisioningJobTest {
    @Test
    public void firstRunFetchesTheSiteConfigIntoPageAndSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The config is fetched from this domain; its port 18080 must match the local server
        // opened below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("temp/domain", "http://127.0.0.1:18080/vmos").commit();
        PackageInfo secureService = new PackageInfo();
        secureService.packageName = "com.elo.secure";
        // The package is installed so the app finds the secure service on the device.
        shadowOf(app.getPackageManager()).installPackage(secureService);

        try (Page.LocalServer server = new Page.LocalServer(18080)) {
            // The reply is queued before the Page is built, because loading the page starts
            // provisioning.
            server.reply("/config/default", "{\"userRefreshToken\":\"R1\",\"tenantUUID\":\"T1\",\"initialState\":"
                    + "{\"payment\":{\"terminalId\":\"TERM\",\"storeId\":\"S1\",\"merchantId\":\"M1\"},"
                    + "\"printer\":{\"name\":\"Receipt\",\"target\":\"TCP:127.0.0.1\"},\"orientation\":\"PORTRAIT\"}}");
            Page page = new Page();
            WebActivity activity = (WebActivity) page.activity();

            // The app starts the secure service with this intent. The test builds that service and
            // runs its start command with the same intent, which lets the token check finish.
            Intent tokenCheck = shadowOf(app).getNextStartedService();
            Robolectric.buildService(EloAPIService.class, tokenCheck).create().startCommand(0, 1);
            assertTrue(server.await("GET /config/default", Duration.ofSeconds(5)));
            ShadowWebView webView = Shadow.extract(activity.getWebView());
            // Settles up to 50 times and stops once the page has reloaded, the last step of
            // provisioning.
            for (int i = 0; i < 50 && webView.getReloadInvocations() == 0; i++) {
                Page.settle();
            }

            List<String> sent = Page.take();
            // Values are stored as JSON strings and passed as a quoted JavaScript argument, hence
            // the doubled escaping: the argument's text is "R1" with its quotes.
            assertTrue(sent.toString(), sent.stream().anyMatch(js -> js.contains("localStorage.setItem('vm/refreshToken', \"\\\"R1\\\"\")")));
            assertTrue(sent.stream().anyMatch(js -> js.contains("localStorage.setItem('vm/terminalId', \"\\\"TERM\\\"\")")));
            assertEquals("M1", new SettingsManager(activity).getWebSettings().getPayment().getMerchantId());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
            assertTrue(app.getSharedPreferences("vmAppPrefs", Context.MODE_PRIVATE).getBoolean("hasRunOnce", false));
            // Exactly one reload: the page reloads once, after the config is in place.
            assertEquals(1, webView.getReloadInvocations());
        }
    }

    @Test
    public void aFailedConfigFetchIsTriedAgainOnTheNextLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("temp/domain", "http://127.0.0.1:18080/vmos").commit();
        PackageInfo secureService = new PackageInfo();
        secureService.packageName = "com.elo.secure";
        shadowOf(app.getPackageManager()).installPackage(secureService);

        // The config host is down on the first load.
        Page page = new Page();
        WebActivity activity = (WebActivity) page.activity();
        // The token check runs against a port where nothing listens, so the config fetch fails.
        Robolectric.buildService(EloAPIService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Five settles let the failed attempt finish before the run-once flag is checked.
        for (int i = 0; i < 5; i++) {
            Page.settle();
        }
        assertFalse(app.getSharedPreferences("vmAppPrefs", Context.MODE_PRIVATE).getBoolean("hasRunOnce", false));

        try (Page.LocalServer server = new Page.LocalServer(18080)) {
            // A config holding only the token and the tenant is enough here, since only the
            // request itself is awaited.
            server.reply("/config/default", "{\"userRefreshToken\":\"R1\",\"tenantUUID\":\"T1\"}");
            // Loading the vmos page again starts a new attempt, which again starts the secure
            // service; that service is run below.
            activity.loadUrl("http://127.0.0.1:18080/vmos");
            Page.settle();
            Robolectric.buildService(EloAPIService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            assertTrue(server.await("GET /config/default", Duration.ofSeconds(5)));
        }
    }
}
