/*
 * Checks the peripherals the page drives through its bridge: push subscriptions and background
 * notifications, barcode scans from the scanner SDK or a hardware keyboard, receipt printing,
 * drawer pulses, printer discovery and permissions, and values read back from the page's storage.
 * Each test starts from a new Page and reaches app internals by reflection through field and get.
 * It then checks either the bridge's direct reply or the scripts later sent back to the page. The
 * printer singleton is cleared before each test, and the tests run in name order.
 */
package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.firebase.messaging.RemoteMessage;
import com.pusher.pushnotifications.PushNotifications;
import com.zebra.scannercontrol.SDKHandler;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import vmos.vitamojo.common.printing.PrinterUtils;
import vmos.vitamojo.common.printing.Printing;
import vmos.vitamojo.common.pushNotification.MessageReceiver;
import vmos.vitamojo.common.scanner.ELOScanner;
import vmos.vitamojo.common.utils.localStorage.LocalStorage;

/** The peripherals' jobs, from the page's calls to the page's handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
// The push notification test runs first, as its name sorts first: ProcessLifecycleOwner, which
// tells the app it went to the background, starts once a sandbox and follows the first test's
// application only.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeripheralJobsTest {
    /**
     * A printer on the loopback address. Tests that need a configured printer send this first;
     * without it, printRaw replies with an error.
     */
    private static final String PRINTER_SETTINGS =
            "updateSettings {\"payment\":{},\"printer\":{\"name\":\"TM\",\"target\":\"TCP:127.0.0.1\",\"ipAddress\":\"127.0.0.1\"}}";
    private Page page;
    private WebActivity activity;

    @Before
    public void start() throws Exception {
        // PrinterUtils is a process-wide singleton; each test is a fresh process to the app.
        field(PrinterUtils.class, "instance").set(null, null);
        page = new Page();
        activity = (WebActivity) page.activity();
        // Clears what the page received while loading, so each test's later take sees only the
        // scripts that test caused.
        Page.take();
    }

    /**
     * getDeclaredField searches only the given class, private members included, and not its
     * superclasses. That is why callers pass the declaring class, such as BaseActivity, rather
     * than the runtime class.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Reads a field by reflection; type must be the class that declares it, and owner is null for
     * a static field.
     */
    private static Object get(Object owner, Class<?> type, String name) throws Exception {
        return field(type, name).get(owner);
    }

    @Test
    public void aPushSubscriptionHoldsOneInterestAndNotifiesNewOrdersWhileInTheBackground() throws Exception {
        page.call("subscribeToPushNotifications \"store-1\"");
        page.call("subscribeToPushNotifications \"store-2\"");
        // A second subscription replaces the first interest instead of adding to it, so only
        // store-2 remains.
        assertEquals("[store-2]", PushNotifications.getDeviceInterests().toString());
        assertEquals("{ \"success\": true }", page.call("clearPushNotificationSubscription"));
        assertTrue(PushNotifications.getDeviceInterests().isEmpty());

        page.call("setTimezone \"Europe/London\"");
        // The template's serialNumber and time placeholders are filled from the pushed order,
        // which is why the notification text below starts with "New order A12 for ".
        page.call("setTranslations {\"pushNotifications\":{\"newOrderTodayFor\":\"New order {{serialNumber}} for {{time}}\"}}");
        Bundle data = new Bundle();
        data.putString("order", "{\"serialNumber\":\"A12\",\"pickupTime\":" + System.currentTimeMillis() + "}");
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        new MessageReceiver().onMessageReceived(new RemoteMessage(data));
        // While the activity is in the foreground, a pushed order posts no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Pausing and stopping the activity, then idling the main looper for a second, lets the
        // process lifecycle's delayed stop event run, so the app sees it went to the background
        // before the second message.
        page.controller.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        new MessageReceiver().onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("vmos_main", posted.get(0).getChannelId());
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("New order A12 for "));
    }

    @Test
    public void aScanIsDeliveredToThePagesSuccessHandler() throws Exception {
        assertEquals("{ \"success\": true }", page.call("startBarcodeScan {\"success\":\"onScan\"}"));
        // The scanned text holds a double quote, which must reach the handler escaped inside the
        // JavaScript string literal.
        SDKHandler.scan("12\"34", 1);
        Page.settle();
        assertTrue(Page.take().toString().contains("onScan(\"12\\\"34\")"));

        // enableScanning replies with a bare true rather than the JSON success object, and both
        // scans after it reach onKeep.
        assertEquals("true", page.call("enableScanning {\"enable\":true,\"success\":\"onKeep\"}"));
        SDKHandler.scan("5", 1);
        SDKHandler.scan("6", 1);
        Page.settle();
        String sent = Page.take().toString();
        assertTrue(sent, sent.contains("onKeep(\"5\")") && sent.contains("onKeep(\"6\")"));
    }

    @Test
    public void withoutTheScannerAKeyboardScannersInputGoesToTheHandler() throws Exception {
        // The Zebra scanner is unplugged, as the SDK reports it.
        ELOScanner scanner = (ELOScanner) get(activity.getScannerManager(), vmos.vitamojo.common.ScannerManager.class, "eloScanner");
        scanner.dcssdkEventScannerDisappeared(1);
        // A configuration with a visible QWERTY hardware keyboard is passed to the activity as a
        // change. This is the state in which key input is taken as scanner input.
        Configuration keyboard = new Configuration(activity.getResources().getConfiguration());
        keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
        keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        activity.onConfigurationChanged(keyboard);
        assertEquals("true", page.call("enableScanning {\"enable\":true,\"success\":\"onKey\"}"));
        // The digit keys build up the code and Enter ends it, so the handler receives "42" as one
        // string.
        for (int key : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        Page.settle();
        assertTrue(Page.take().toString().contains("onKey(\"42\")"));
    }

    /** The commands the configured printer was sent, once it has some. */
    private String printerCommands() throws Exception {
        // printObj is declared on BaseActivity and is read through that class; printer is read
        // through the runtime class of the object found there.
        Object printing = get(activity, BaseActivity.class, "printObj");
        Object printer = get(printing, printing.getClass(), "printer");
        String commands = "[]";
        // The commands can land after the call returns, so the buffer is polled for up to 20
        // settles until it is no longer empty. If it stays empty, "[]" is returned and the
        // caller's assert shows it.
        for (int i = 0; i < 20 && commands.equals("[]"); i++) {
            Page.settle();
            commands = get(printer, printer.getClass(), "commandBuffer").toString();
        }
        return commands;
    }

    @Test
    public void printRawPrintsAndCallsTheSuccessHandlerOrRepliesWithAnErrorWithoutAPrinter() throws Exception {
        String receipt = "printRaw {\"text\":\"Order: 123456\\nTotal 1.00\",\"success\":\"printed\",\"error\":\"failed\"}";
        // Before a printer is configured, printRaw replies with the error at once and no handler
        // is called.
        assertEquals("{ \"error\": \"Failed to print\" }", page.call(receipt));

        page.call(PRINTER_SETTINGS);
        assertEquals("{ \"success\": true }", page.call(receipt));
        // The receipt text is recorded between an align command and a feed of 2, in that order.
        assertEquals("[align:1, text:Order: 123456\nTotal 1.00, feed:2]", printerCommands());
        String sent = "";
        // The success handler is called after the commands are sent, so scripts are gathered over
        // up to 20 settles until a call to printed( shows up.
        for (int i = 0; i < 20 && !sent.contains("printed("); i++) {
            Page.settle();
            sent += Page.take();
        }
        assertTrue(sent, sent.contains("printed(\"PRINT SUCCESS\""));
    }

    @Test
    public void valuesThePageStoredAreReadBackAsStored() throws Exception {
        ShadowWebView webView = Shadow.extract(activity.getWebView());
        AtomicReference<String> read = new AtomicReference<>();
        ((LocalStorage) get(activity, BaseActivity.class, "localStorage")).get("vm/paymentExtra", read::set);
        // The page hands the stored text back as a JSON string.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"currency\\\":\\\"GBP\\\"}\"");
        // The callback decodes the JSON string once, so the reader gets the stored text with its
        // inner quotes unescaped.
        assertEquals("{\"currency\":\"GBP\"}", read.get());

        // The tenant, stored as a JSON string, goes with the printer's analytics events as its id.
        page.call(PRINTER_SETTINGS);
        page.call("kickDrawer {}");
        Page.settle();
        Map<String, String> event = new HashMap<>();
        ((Printing) get(activity, BaseActivity.class, "printObj")).trackAnalyticsEvent("PRINT FAILED", event);
        // Idling the main looper runs the storage read that trackAnalyticsEvent asked for, so the
        // last evaluated callback is the one that answers it.
        ShadowLooper.idleMainLooper();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\\\"T1\\\"\"");
        // The reply is a JSON string whose content is again a JSON string, so both layers are
        // removed: the text "\"T1\"" inside quotes becomes "T1" and then T1.
        assertEquals("T1", event.get("tenantUUID"));
    }

    @Test
    public void kickDrawerSendsAPulseToTheConfiguredPrinter() throws Exception {
        page.call(PRINTER_SETTINGS);
        assertEquals("{ \"success\": true }", page.call("kickDrawer {}"));
        // A drawer kick sends exactly one pulse command and nothing else to the printer.
        assertEquals("[pulse:-2,-2]", printerCommands());
    }

    @Test
    public void discoveryListsTheFoundPrintersAndAsksForPermissions() throws Exception {
        page.call("requestPrinterPermission");
        // Only that some permission was requested is checked, not which ones.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);

        assertEquals("{ \"success\": true }", page.call("startPrinterDiscovery {\"portType\":0,\"model\":0,\"filter\":0,\"type\":0,\"mask\":\"255.255.255.255\"}"));
        assertEquals("{ \"success\": true }", page.call("stopPrinterDiscovery"));
        // getPrinterList answers with a JSON array; the printer found on the loopback address is
        // its first entry.
        JSONObject found = new JSONArray(page.call("getPrinterList")).getJSONObject(0);
        assertEquals("TM-m30 127.0.0.1 TCP:127.0.0.1",
                found.getString("name") + " " + found.getString("ipAddress") + " " + found.getString("target"));
    }

    @Test
    public void aRecreatedScreenIsAskedForPrinterPermissions() throws Exception {
        // Recreating the activity swaps in a new instance, so page.activity() is read again below
        // instead of using the activity saved in start.
        page.controller.recreate();
        Page.settle();
        page.call("requestPrinterPermission");
        // The permission request comes from the recreated activity and carries request code 100.
        assertEquals(100, shadowOf(page.activity()).getLastRequestedPermission().requestCode);
    }
}
