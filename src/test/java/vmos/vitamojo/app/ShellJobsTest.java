/*
 * Robolectric tests that start WebActivity through a Page helper and drive it the way the web app
 * does: they send named bridge calls, press keys, answer dialogs and fire WebView callbacks. Each
 * test then checks the reply string, the WebView shadow, the stored settings or the started
 * activities. The page and activity fields are rebuilt before every test. Page.take() returns the
 * recorded loads and scripts, and Page.settle() is called wherever the app's reaction happens
 * after the triggering call returns.
 */
package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import vmos.vitamojo.common.SettingsManager;
import vmos.vitamojo.common.i18n.I18n;
import vmos.vitamojo.common.utils.webView.PosVersionManager;

/** The shell's jobs, each through the page's calls on the app as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class ShellJobsTest {
    /**
     * page.call takes a command name, optionally followed by a space and a JSON value, and returns
     * the app's reply as text, for example "{ \"success\": true }".
     */
    private Page page;
    private WebActivity activity;

    /**
     * Runs before each test, so no test sees another's activity; the startup entries from take()
     * are dropped here so a test's own take() holds only what its calls produced.
     */
    @Before
    public void start() throws Exception {
        page = new Page();
        activity = (WebActivity) page.activity();
        Page.take();
    }

    /**
     * Extracted on every use rather than cached, because the renderer test replaces the WebView
     * and a cached shadow would still describe the old one.
     */
    private ShadowWebView shadowWebView() {
        return Shadow.extract(activity.getWebView());
    }

    @Test
    public void startLoadsTheWebAppAndRegistersTheBridge() {
        // This local origin is the same one the permission test expects to be granted.
        assertEquals("http://127.0.0.1:18080", shadowWebView().getLastLoadedUrl());
        assertNotNull(shadowWebView().getJavascriptInterface("Android"));
        assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.getApplication() instanceof MyApplication);
    }

    @Test
    public void rendererGoneRebuildsTheWebViewOnTheLastPage() throws Exception {
        WebView old = activity.getWebView();
        // A crashed renderer (didCrash true) is simulated by calling the client's callback
        // directly.
        shadowWebView().getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        // The rebuild is checked only after settling, since the new WebView appears after the
        // callback returns.
        Page.settle();
        assertNotSame(old, activity.getWebView());
        assertNotNull(shadowWebView().getJavascriptInterface("Android"));
        assertEquals("http://127.0.0.1:18080", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void restartReloadsThePage() throws Exception {
        assertEquals("{ \"success\": true }", page.call("restartApplication"));
        // Settles at most 50 times, stopping as soon as a reload is seen; the assertion of exactly
        // 1 then shows the reload did not repeat.
        for (int i = 0; i < 50 && shadowWebView().getReloadInvocations() == 0; i++) {
            Page.settle();
        }
        assertEquals(1, shadowWebView().getReloadInvocations());
    }

    @Test
    public void posVersionSwitchTurnsOfflineOnAndReloads() throws Exception {
        // The version is passed as a JSON string, so "2" is quoted.
        assertEquals("{ \"success\": true }", page.call("changePosVersion \"2\""));
        assertEquals("2", new PosVersionManager(activity).getPosVersion());
        assertTrue(activity.getOfflineManager().getIsEnabled());
        // Switching to a new version loads the web app once; asking again for the version already
        // stored records nothing.
        assertEquals(List.of("load: http://127.0.0.1:18080"), Page.take());
        page.call("changePosVersion \"2\"");
        assertEquals(List.of(), Page.take());
        // Offline mode is switched back off at the end, undoing the state the switch turned on.
        activity.getOfflineManager().setIsEnabled(false);
    }

    @Test
    public void volumeDownOnFbAsksForTheDomainAndLoadsIt() throws Exception {
        // The domain prompt is only expected in the fb environment, and the volume-down key is
        // sent as ACTION_UP.
        activity.prop.setProperty("env", "fb");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:18081");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.settle();
        assertEquals("http://127.0.0.1:18081", shadowWebView().getLastLoadedUrl());
        // The new domain is kept in two places, the configuration and the app properties under
        // "domain", besides being loaded.
        assertEquals("http://127.0.0.1:18081", activity.getConfiguration().getUrl());
        assertEquals("http://127.0.0.1:18081", activity.createAppProperties().getProperty("domain"));
    }

    @Test
    public void otherKeysStillReachTheScreen() {
        // Both halves of a back press are sent; the activity finishing shows that dispatchKeyEvent
        // passes keys other than volume-down to the normal handling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreStoredReadBackAndRebuildProviders() throws Exception {
        // isNepting true with a merchant id should create the Nepting provider.
        String settings = "{\"payment\":{\"isNepting\":true,\"merchantId\":\"M1\"},\"printer\":{\"target\":\"TCP:127.0.0.1\"},\"deviceID\":\"D1\"}";
        assertEquals("{ \"success\": true }", page.call("updateSettings " + settings));
        JSONObject read = new JSONObject(page.call("getSettings"));
        assertEquals("M1", read.getJSONObject("payment").getString("merchantId"));
        assertEquals("D1", read.getString("deviceID"));
        assertNotNull(activity.getNepting());
        assertTrue(activity.getConfiguration().getIsNepting());

        // With an empty payment object the provider is rebuilt as null.
        page.call("updateSettings {\"payment\":{},\"printer\":{},\"deviceID\":\"D1\"}");
        assertNull(activity.getNepting());
    }

    @Test
    public void appDataDescribesAppAndDevice() throws Exception {
        JSONObject data = new JSONObject(page.call("getAppData"));
        assertEquals("5.75.0", data.getString("appVersion"));
        assertEquals(new SettingsManager(activity).getWebSettings().getDeviceID(), data.getString("deviceID"));
        // getAppData reports exitApp as true.
        assertTrue(data.getBoolean("exitApp"));
    }

    @Test
    public void translationsAndTimezoneAreKept() throws Exception {
        // A nested translation is then looked up as namespace:key, here
        // pushNotifications:newOrder.
        page.call("setTranslations {\"pushNotifications\":{\"newOrder\":\"Order {{serialNumber}}\"}}");
        page.call("setTimezone \"Europe/Paris\"");
        SettingsManager settings = new SettingsManager(activity);
        assertEquals("Europe/Paris", settings.getTimezone());
        assertTrue(settings.getTranslations().contains("newOrder"));
        assertEquals("Order {{serialNumber}}", I18n.t("pushNotifications:newOrder"));
    }

    @Test
    public void zoomSetsViewportAndTextZoom() throws Exception {
        // Levels are percentages: zoomLevel 120 gives initial-scale=1.2 in the first recorded
        // script, and textLevel 110 is applied as text zoom 110.
        page.call("setZoomLevel {\"zoomLevel\":\"120\",\"textLevel\":\"110\"}");
        assertTrue(Page.take().get(0).contains("initial-scale=1.2"));
        assertEquals(110, activity.getWebView().getSettings().getTextZoom());
    }

    @Test
    public void aZoomLevelThatIsNotANumberKeepsTheDefaults() throws Exception {
        // One unparsable level discards both: the scale stays 1.0 and text zoom stays 100, even
        // though textLevel was valid.
        page.call("setZoomLevel {\"zoomLevel\":\"large\",\"textLevel\":\"110\"}");
        assertTrue(Page.take().get(0).contains("initial-scale=1.0"));
        assertEquals(100, activity.getWebView().getSettings().getTextZoom());
    }

    @Test
    public void orientationIsAppliedOrRejected() throws Exception {
        // success and error name page callbacks; the result is reported by calling one of them
        // with a message.
        page.call("updateOrientation {\"orientation\":\"PORTRAIT\",\"success\":\"ok\",\"error\":\"fail\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(Page.take().get(0).contains("ok(\"Orientation updated successfully\")"));
        // An unknown value such as SIDEWAYS is reported through the error callback.
        page.call("updateOrientation {\"orientation\":\"SIDEWAYS\",\"success\":\"ok\",\"error\":\"fail\"}");
        assertTrue(Page.take().get(0).contains("fail(\"Invalid orientation value\")"));
    }

    @Test
    public void exitFinishesTheApp() throws Exception {
        page.call("exitApp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiSettingsOpenWhenTheDeviceHasThem() throws Exception {
        // Cleared first so that the null check after the first call sees only what that call
        // started.
        shadowOf(activity).clearNextStartedActivities();
        page.call("openWifiSettings");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The settings app is registered for the wifi intent only after the first call, so that
        // first call finds nothing and starts no activity.
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "WifiSettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settingsApp);
        page.call("openWifiSettings");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void defaultSoundPlaysTheBundledClip() throws Exception {
        AtomicReference<ShadowMediaPlayer> played = new AtomicReference<>();
        // The create listener keeps the shadow of the player made for the sound; END is the state
        // a MediaPlayer enters after release().
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.set(shadow));
        assertEquals("{ \"success\": true }", page.call("playSound"));
        assertEquals(ShadowMediaPlayer.State.END, played.get().getState());
    }

    @Test
    public void firstPageAsksForPhoneStateAndCamera() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The startup request uses request code 101 and asks for phone state and camera, in that
        // order.
        assertEquals(101, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
    }

    /** What the app gives a page of the origin asking for the resources: those granted, none once denied. */
    private String[] permissionRequestAnswer(String origin, String[] wanted) {
        // grant or deny fills the reference; if the chrome client answers neither before
        // returning, the result is null.
        AtomicReference<String[]> answer = new AtomicReference<>();
        shadowWebView().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return wanted;
            }

            @Override
            public void grant(String[] resources) {
                answer.set(resources);
            }

            @Override
            public void deny() {
                // A denial is recorded as an empty array, so callers can test its length.
                answer.set(new String[0]);
            }
        });
        return answer.get();
    }

    @Test
    public void pagePermissionRequestsAreGrantedToTheWebAppsOriginOnly() {
        // Video and audio capture are asked for together, and the app's origin should get both
        // back unchanged.
        String[] wanted = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        assertEquals(Arrays.asList(wanted), Arrays.asList(permissionRequestAnswer("http://127.0.0.1:18080", wanted)));
        // Any other origin, here example.org, gets nothing.
        assertEquals(0, permissionRequestAnswer("https://example.org", wanted).length);
    }
}
