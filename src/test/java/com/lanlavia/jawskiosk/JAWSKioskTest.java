/*
 * Robolectric tests that bind the JAWSKiosk singleton and the Accessibility wrapper to a
 * JAWSKioskService running in the same process, and check what reaches the app's callbacks and
 * listeners. setUp routes binds for the "jaws_preference_service" action in package JAWS to that
 * service's binder. Each test then installs the package or leaves it absent, initializes, and
 * idles the main looper so posted callbacks run. Afterwards it compares the ordered events against
 * an expected list. The singleton and its connection are process-wide, so tearDown ends any
 * session, drains the looper and destroys the SDK before the next test.
 */
package com.lanlavia.jawskiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;

import com.lanlavia.jawskiosk.service.JAWSKioskService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import vmos.vitamojo.common.accessibility.Accessibility;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JAWSKioskTest {
    private static final String JAWS = "com.lanlavia.jawskiosk";
    private Application app;
    private JAWSKioskService service;
    /**
     * Each JAWSKioskCallback method appends one entry in call order, with errors as "unable
     * <code>". Tests compare the whole list, so an extra, missing or reordered callback fails.
     */
    private final List<String> events = new ArrayList<>();

    private final JAWSKioskCallback callback = new JAWSKioskCallback() {
        public void onServiceConnected() { events.add("connected"); }
        public void onServiceDisconnected() { events.add("disconnected"); }
        public void onUnableToConnect(int error) { events.add("unable " + error); }
        public void onDestroy() { events.add("destroy"); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setupService creates the service through its lifecycle. Its onBind binder is then handed
        // to the shadow, so a bindService for the matching intent connects to this instance.
        service = Robolectric.setupService(JAWSKioskService.class);
        // The intent must carry both the action and the JAWS package to match, and binding
        // resolves only once installJaws has registered the package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("jaws_preference_service").setPackage(JAWS),
                new ComponentName(JAWS, JAWSKioskService.class.getName()), service.onBind(null));
    }

    @After
    public void tearDown() {
        // JAWSKiosk and its connector are process-wide: end any session so that its state is not
        // replayed to the next test's listeners.
        service.headphonesUnplugged();
        // Runs the messages the unplug posted now, while this test's listeners are still
        // registered, instead of leaving them queued for the next test.
        ShadowLooper.idleMainLooper();
        JAWSKiosk.destroy();
    }

    /**
     * A PackageInfo holding only the package name is enough for the package manager to report JAWS
     * as installed. Tests that skip this call go down the not-found path.
     */
    private void installJaws() {
        PackageInfo info = new PackageInfo();
        info.packageName = JAWS;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void sessionAndInteractionsReachTheAppListeners() {
        installJaws();
        List<Object> seen = new ArrayList<>();
        Accessibility accessibility = new Accessibility(app);
        accessibility.init();
        accessibility.addAccessibilityServiceConnectionListener(seen::add);
        accessibility.addAccessibilityInteractionsListener(() -> seen.add("interaction"));
        // Lets the bind and connection callbacks posted by init run before the first session event
        // is sent.
        ShadowLooper.idleMainLooper();

        // Each service call is followed by an idle because the listeners are reached through posts
        // to the main thread, and the expected order depends on draining between calls.
        service.headphonesPlugged();
        ShadowLooper.idleMainLooper();
        service.userInteracted("vmos.vitamojo");
        ShadowLooper.idleMainLooper();
        service.headphonesUnplugged();
        ShadowLooper.idleMainLooper();

        // The connection listener gets true on plug and false on unplug, and the interaction in
        // between arrives as the one "interaction" entry.
        assertEquals(List.of(true, "interaction", false), seen);
    }

    @Test
    public void absentServiceLeavesTheSdkUninitialized() {
        // With no package installed, the failure is reported during initialize itself: the assert
        // runs without idling, and no "destroy" follows.
        JAWSKiosk.initialize(app, callback);
        assertEquals(List.of("unable " + JAWSResult.JAWS_KIOSK_NOT_FOUND), events);
        // An SDK that never connected refuses getSession with IllegalStateException.
        assertThrows(IllegalStateException.class, JAWSKiosk.INSTANCE::getSession);

        installJaws();
        // Makes bindService for the action fail even though the package is now present, so the SDK
        // gets past the package check and fails at binding.
        shadowOf(app).declareActionUnbindable("jaws_preference_service");
        events.clear();
        JAWSKiosk.initialize(app, callback);
        // Unlike the not-found case, a failed bind is followed by onDestroy, and the SDK then
        // reports itself uninitialized.
        assertEquals(List.of("unable " + JAWSResult.SERVICE_UNABLE_TO_BIND, "destroy"), events);
        assertFalse(JAWSKiosk.INSTANCE.isInitialized());
    }

    @Test
    public void disconnectTearsTheSdkDown() {
        installJaws();
        JAWSKiosk.initialize(app, callback);
        ShadowLooper.idleMainLooper();
        // The first startSession returns 0. Calling it again while that session is open returns
        // SESSION_ALREADY_ACTIVE.
        assertEquals(0, JAWSKiosk.INSTANCE.getSession().startSession());
        assertEquals(JAWSResult.SESSION_ALREADY_ACTIVE, JAWSKiosk.INSTANCE.getSession().startSession());

        // An explicit destroy yields "destroy" with no "disconnected" before it, and afterwards
        // getAdmin throws IllegalStateException.
        JAWSKiosk.destroy();
        assertEquals(List.of("connected", "destroy"), events);
        assertThrows(IllegalStateException.class, JAWSKiosk.INSTANCE::getAdmin);
    }

    @Test
    public void deadServiceIsUnboundOnDestroy() {
        installJaws();
        JAWSKiosk.initialize(app, callback);
        ShadowLooper.idleMainLooper();
        // The SDK's bind is the only one this test makes, so index 0 is its connection. Calling
        // onServiceDisconnected on it directly plays the part of the system.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);

        // The JAWS service process dies: the SDK tears down and lets the binding go.
        connection.onServiceDisconnected(new ComponentName(JAWS, JAWSKioskService.class.getName()));
        ShadowLooper.idleMainLooper();
        // The expected order is the disconnect callback, then the teardown's onDestroy. The
        // connection must also have been unbound.
        assertEquals(List.of("connected", "disconnected", "destroy"), events);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void speechParamsAndSettingsHistoryReadBackTheirValues() {
        List<JAWSSpeechParams> params = List.of(new JAWSSpeechParams("voice", "name=Eloquence"));
        // A list survives listToString then stringToList and compares equal element by element, so
        // the parameter's key and value must both come back intact.
        assertEquals(params, JAWSSpeechParams.CREATOR.stringToList(JAWSSpeechParams.CREATOR.listToString(params)));

        SettingsHistoryData history = new SettingsHistoryData();
        history.setSessionStatus("Active");
        // The session status set on one instance is read back through its JSON form by a fresh
        // instance.
        assertEquals("Active", new SettingsHistoryData().getSettingsHistoryData(history.getJsonObject()).getSessionStatus());
    }

    @Test
    public void settingsGoInAndComeBackThroughTheWriters() throws Exception {
        installJaws();
        JAWSKiosk.initialize(app, callback);
        ShadowLooper.idleMainLooper();
        // 250000 bytes, each set to (byte) i: 255 becomes -1 and 256 wraps to 0. The repeating
        // pattern makes a dropped, duplicated or reordered stretch fail assertArrayEquals.
        byte[] content = new byte[250000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        File in = new File(app.getFilesDir(), "in.jks");
        File out = new File(app.getFilesDir(), "out.jks");
        Files.write(in.toPath(), content);

        List<Object> results = new ArrayList<>();
        // Success adds "ok" and failure adds the error code to the same list, so its size shows
        // how many calls completed and its contents show how each ended.
        Result<Unit> result = new Result<Unit>() {
            public void onSuccess(Unit data) { results.add("ok"); }
            public void onFailure(int error) { results.add(error); }
        };
        // The bytes read from the input file must arrive at the service unchanged.
        JAWSKiosk.INSTANCE.getAdmin().applySettings(in, result);
        awaitResults(results, 1);
        assertArrayEquals(content, service.getSettings());

        // The settings just applied come back from the service and are written to out, which must
        // then match the original bytes.
        JAWSKiosk.INSTANCE.getAdmin().retrieveSettings(out, result, null, false, false);
        awaitResults(results, 2);
        assertEquals(List.of("ok", "ok"), results);
        assertArrayEquals(content, Files.readAllBytes(out.toPath()));
    }

    // Admin runs its calls on an executor and posts results to the main thread.
    private static void awaitResults(List<Object> results, int count) throws InterruptedException {
        // At most 200 rounds of a 10 ms sleep plus a looper idle, about two seconds in all.
        // Sleeping lets the executor thread finish, and idling delivers the result it posted.
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // An exact count, so a second callback for the same call also fails.
        assertEquals(count, results.size());
    }
}
