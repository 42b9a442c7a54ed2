/*
 * Robolectric tests of the SDK's manager singletons (Info, CybeTra, System, Peripheral,
 * AccountManager) and of Package's legacy install. Requests that go through the secure service are
 * only recorded as started-service intents. runSecureService then builds that service with the
 * recorded intent, runs it and idles the main looper, so replies reach the handler set up in
 * setUp. Each reply is stored as "code:text" in messages, and the tests compare that list, in
 * order, with the expected codes and texts. Tokens come from offlineToken, and system properties
 * and the device model are set through shadows before the calls that read them.
 */
package com.cybetra.homesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.accountManager.auth.AuthStateManager;
import com.cybetra.homesdk.consts.Consts;
import com.cybetra.homesdk.cybetra.CybeTra;
import com.cybetra.homesdk.infoManager.Info;
import com.cybetra.homesdk.packageManager.Package;
import com.cybetra.homesdk.peripheralManager.Peripheral;
import com.cybetra.homesdk.systemManager.System;
import com.elo.secure.EloAPIService;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InfoTest {
    /**
     * The Robolectric application; every SDK call and shadow query in these tests uses it.
     */
    private Application app;
    /** Each message the SDK sends: "code:text". */
    private final List<String> messages = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The callback runs on the main looper, so a message is recorded only when a test idles
        // that looper; returning true marks it handled. The text is read from the bundle with the
        // decimal code as key, so a message with what 317 is read under "317".
        handler = new Handler(Looper.getMainLooper(), msg -> {
            messages.add(msg.what + ":" + msg.getData().getString(Integer.toString(msg.what)));
            return true;
        });
    }

    /**
     * Builds a dot-separated token from three parts: a fixed prefix, the payload as URL-safe
     * Base64 without padding or line breaks, and a literal last part. Tests vary only the payload,
     * for example by adding an exp claim.
     */
    private static String offlineToken(String payload) {
        return "ELO_OFFLINE." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".sig";
    }

    /** Plays the device: the secure service handles the request the SDK started. */
    private void runSecureService() {
        // Robolectric records startService calls without running them; this takes the oldest
        // request not yet taken, so each call of this helper pairs with one request, in order.
        Intent request = shadowOf(app).getNextStartedService();
        // Fails the test if the SDK started some other component.
        assertEquals("com.elo.secure.EloAPIService", request.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, so onStartCommand runs with the
        // recorded intent.
        Robolectric.buildService(EloAPIService.class, request).create().startCommand(0, 1);
        // Runs what the service posted, so replies reach the handlers before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deviceInfoComesBackAfterTheSecureServiceVerifiesTheToken() throws Exception {
        // Support is reported only once a package with this name is installed in the shadow
        // package manager.
        assertFalse(Info.instance.isSDKSupported(app));
        PackageInfo elo = new PackageInfo();
        elo.packageName = "com.elo.secure";
        shadowOf(app.getPackageManager()).installPackage(elo);
        assertTrue(Info.instance.isSDKSupported(app));
        // The reply is expected to echo this value as serialNo.
        ShadowSystemProperties.override("persist.sys.elo.serial", "SN-1234");

        Info.instance.getDeviceInfo(app, offlineToken("{\"sub\":\"u1\",\"iss\":\"org1\"}"), handler);
        runSecureService();

        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith(Info.DEVICE_INFO_CODE + ":"));
        // Drops the code and the colon, which take four characters when the code has three digits.
        JSONObject info = new JSONObject(messages.get(0).substring(4));
        assertEquals("SN-1234", info.getString("serialNo"));
        assertEquals("CybeTra mode", info.getString("deviceMode"));
    }

    @Test
    public void twoCybeTraRequestsBeforeTheFirstReplyEachGetTheirOwnReply() {
        ShadowSystemProperties.override("persist.sys.devicemode", "control");
        String token = offlineToken("{\"sub\":\"u1\",\"iss\":\"org1\"}");
        List<String> cloudStatus = new ArrayList<>();
        Handler cloudHandler = new Handler(Looper.getMainLooper(),
                msg -> cloudStatus.add(msg.what + ":" + msg.getData().getString(Integer.toString(msg.what))));
        // Both requests are made and both services run before any reply is broadcast, so two
        // replies are pending at once.
        CybeTra.instance.getPlayContent(app, token, handler);
        runSecureService();
        CybeTra.instance.getDeviceCloudStatus(app, token, cloudHandler);
        runSecureService();

        // The reply to the first request; the second request's handler must not see it.
        app.sendBroadcast(new Intent(CybeTra.RESPONSE_OFFLINE_PLAY_CONTENT).putExtra("RESPONSE_VALUE", "com.example.player"));
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(CybeTra.RESPONSE_GET_DEVICE_CLOUD_STATUS).putExtra("RESPONSE_VALUE", "online"));
        ShadowLooper.idleMainLooper();
        // Each handler holds exactly one message: its own action's value.
        assertEquals(List.of(CybeTra.OFFLINE_PLAY_CONTENT_CODE + ":com.example.player"), messages);
        assertEquals(List.of(CybeTra.DEVICE_CLOUD_STATUS_CODE + ":online"), cloudStatus);
    }

    @Test
    public void aDeviceInfoReceiverRegisteredWithoutADeviceModeIsUnregistered() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // Both calls answer with SDK codes, and the last check confirms through the shadow that no
        // receiver is left for the set-device-info action.
        assertEquals(Info.REGISTERED_SUCCESSFULLY_CODE, Info.instance.registerDeviceInfoReceiver(app, receiver));
        assertEquals(Info.UNREGISTERED_SUCCESSFULLY_CODE, Info.instance.unregisterDeviceInfoReceiver(app, receiver));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.elotouch.ic.athens.SET_DEVICE_INFO")).isEmpty());
    }

    /** Reaches the legacy install that Package keeps for its subclasses. */
    private static class LegacyInstaller extends Package {
        void install(Context context, String filePath) {
            unsecurePackageInstall(context, filePath);
        }
    }

    @Test
    public void legacyInstallHandsTheApkToTheInstallerThroughAContentUri() throws Exception {
        // A four-byte file in app storage; the SIZE assertion below checks this length.
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        new LegacyInstaller().install(app, apk.getPath());

        // The installer is reached as a started activity, and the file is passed as a content URI,
        // not a file path.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        // Queries the provider behind the URI for the openable columns; try-with-resources closes
        // the cursor.
        try (Cursor file = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("update.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void systemCallAnswersWithItsResultCodeOnceTheTokenIsValid() {
        // The reply text follows from this property: "90" is answered as portrait.
        ShadowSystemProperties.override("persist.sys.orientation", "90");
        System.instance.getOrientation(app, offlineToken("{\"sub\":\"u1\",\"iss\":\"org1\"}"), handler);
        runSecureService();
        assertEquals(List.of(System.GET_ORIENTATION_RESULT_CODE + ":portrait"), messages);
    }

    @Test
    public void nonNumericNtpPollIntervalIsAnsweredAsInvalid() {
        // The token is a plain string and only the looper is idled here, so the reply is posted
        // directly. The interval check answers before any token check could fail the call.
        System.instance.setNTPPollInterval(app, "token", "15min", false, handler);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("326:Invalid interval"), messages);
    }

    @Test
    public void adbRefusalOnPaymentDevicesReachesTheCallersHandler() {
        // The refusal texts depend on this model string, which is set before the calls.
        ShadowBuild.setModel("7in-I-Series-4");
        String token = offlineToken("{\"sub\":\"u1\",\"iss\":\"org1\"}");
        System.instance.enableAdb(app, token, handler);
        runSecureService();
        System.instance.disableAdb(app, token, handler);
        runSecureService();
        // Enable and disable answer with different codes, in call order.
        assertEquals(List.of("349:Changing adb state is not allowed on payment devices",
                "350:Changing adb state is not allowed on payment devices"), messages);
    }

    @Test
    public void acceptedRequestsLeaveOneInvalidActionReceiverAndOneReport() {
        System system = new System();
        String token = offlineToken("{\"sub\":\"u1\",\"iss\":\"org1\"}");
        system.enablePowerButton(app, token, handler);
        runSecureService();
        // A second request on the same System. Afterwards the test expects one invalid-action
        // receiver in total, not one per request.
        system.enablePowerButton(app, token, handler);
        runSecureService();
        Intent invalid = new Intent(Consts.RESPONSE_INVALID_ACTION);
        assertEquals(1, shadowOf(app).getReceiversForIntent(invalid).size());

        // The permission is granted before the broadcast is sent; the test expects that single
        // broadcast to produce exactly one report.
        shadowOf(app).grantPermissions("elo.permission.ELO_SECURE");
        app.sendBroadcast(invalid);
        ShadowLooper.idleMainLooper();
        // Two success replies come first, then one token failure for the single broadcast.
        assertEquals(List.of("317:Power button enabled", "317:Power button enabled",
                AccountManager.TOKEN_VERIFY_FAIL + ":Invalid Token. Request not allowed."), messages);
    }

    @Test
    public void maxUsbPortsOfLinfordAndUsbCPerformanceModels() {
        ShadowBuild.setModel("Elo-i3-10Lfd");
        assertEquals(3, Peripheral.instance.getMaxUSBPort());
        // getMaxUSBPort gives a different answer after the model changes, so it reads the model on
        // each call.
        ShadowBuild.setModel("15in-I-Series-4-USB-C");
        assertEquals(1, Peripheral.instance.getMaxUSBPort());
    }

    @Test
    public void rejectedTokensEndInTokenVerifyFail() {
        // An empty token is answered with the empty-token text.
        Info.instance.getDeviceInfo(app, "", handler);
        // Not an offline token and no JWT body: the online path cannot read the user.
        Info.instance.getDeviceInfo(app, "not-a-jwt", handler);
        // An offline token whose exp has passed is refused by the secure service.
        Info.instance.getDeviceInfo(app, offlineToken("{\"sub\":\"u1\",\"iss\":\"org1\",\"exp\":1}"), handler);
        // A single run: the test expects the first two tokens to be refused without the secure
        // service, and the third to be refused by it.
        runSecureService();

        // Replies arrive in call order, which the index checks below rely on.
        assertEquals(3, messages.size());
        for (String message : messages) {
            assertTrue(message, message.startsWith(AccountManager.TOKEN_VERIFY_FAIL + ":"));
        }
        assertTrue(messages.get(0).contains("Empty/null Token"));
        assertTrue(messages.get(1).contains("getUserIdFromToken exception"));
        assertEquals(AccountManager.TOKEN_VERIFY_FAIL + ":Token verification error", messages.get(2));
    }

    @Test
    public void failedAuthorizationIsKeptInTheStoredAuthState() throws Exception {
        // AppAuth's access-denied error as a result intent, in the form the authorization activity
        // returns it.
        Intent result = AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent();
        // The failure reaches the handler, and the state is kept both in AuthStateManager and in
        // shared preferences.
        AccountManager.instance.onOAuthActivityResult(app, result, handler);
        ShadowLooper.idleMainLooper();

        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("35:Authorization flow failed"));
        AuthState current = AuthStateManager.getInstance(app).getCurrent();
        assertFalse(current.isAuthorized());
        assertNotNull(current.getAuthorizationException());
        // Mode 0 is MODE_PRIVATE. The state is stored as JSON under the key "state", and
        // deserializing it keeps the exception.
        String stored = app.getSharedPreferences("AuthState", 0).getString("state", null);
        assertNotNull(AuthState.jsonDeserialize(stored).getAuthorizationException());
    }
}
