/*
 * Connects a JavaScript front end, reached through JavaScriptRunner, to the ChipDnaMobile
 * card-terminal library. The constructor registers a USB broadcast receiver and queues
 * initialisation on a single-thread executor. Once the library starts, listeners are registered
 * and credentials set, and a USB permission check follows. That check leads to a delayed pin-pad
 * search, a connect call for each pad found, and then connectAndConfigure. action() and charge()
 * take JSON requests and store the names of the JavaScript success and error handlers in static
 * fields. Library listeners that fire later read those fields, so every result goes back to the
 * page as an evaluated callback string. Almost all state is static and is touched from the main
 * thread, the executor, the scheduler, common-pool tasks and library callback threads.
 */
package vmos.vitamojo.common.payment;

import static vmos.vitamojo.common.utils.DynatraceWrapper.DTXActionName.ELAVON;
import static vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper.quickReportError;
import static vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper.quickReportEvent;
import static vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper.quickReportValue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tellalix.chipdnamobile.ChipDnaMobile;
import com.tellalix.chipdnamobile.ChipDnaMobileSerializer;
import com.tellalix.chipdnamobile.IApplicationSelectionListener;
import com.tellalix.chipdnamobile.IAvailablePinPadsListener;
import com.tellalix.chipdnamobile.ICardDetailsListener;
import com.tellalix.chipdnamobile.IConfigurationUpdateListener;
import com.tellalix.chipdnamobile.IConnectAndConfigureFinishedListener;
import com.tellalix.chipdnamobile.IDeferredAuthorizationListener;
import com.tellalix.chipdnamobile.IDeviceUpdateListener;
import com.tellalix.chipdnamobile.IForceAcceptanceListener;
import com.tellalix.chipdnamobile.IPartialApprovalListener;
import com.tellalix.chipdnamobile.ISignatureCaptureListener;
import com.tellalix.chipdnamobile.ISignatureVerificationListener;
import com.tellalix.chipdnamobile.ITmsUpdateListener;
import com.tellalix.chipdnamobile.ITransactionFinishedListener;
import com.tellalix.chipdnamobile.ITransactionUpdateListener;
import com.tellalix.chipdnamobile.IUserNotificationListener;
import com.tellalix.chipdnamobile.IVerifyIdListener;
import com.tellalix.chipdnamobile.IVoiceReferralListener;
import com.tellalix.chipdnamobile.Parameters;
import com.google.gson.Gson;
import com.microsoft.appcenter.utils.HandlerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import vmos.vitamojo.common.exceptions.InvalidOrderException;
import vmos.vitamojo.common.utils.DynatraceWrapper.CustomDTXActionInterface;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;

/**
 * Fields set in the constructor through this are static, so creating a second instance replaces
 * the activity, runner, key, environment and device id that every listener and scheduled task
 * reads.
 */
public class Elavon {
    /**
     * One worker thread runs initialisation, confirm, void and get-transaction calls one at a
     * time, in submission order, off the main thread.
     */
    private final static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Replaced by the constructor argument; setCredentials skips configuring the library when this
     * is null.
     */
    private static String apiKey = "YOUR_ELAVON_API_KEY";
    private static final String appName = "YOUR_APPLICATION_IDENTIFIER";
    /**
     * Holds the transaction UUID of the most recent charge; the "cancel" action voids by this
     * reference, so before any charge it voids with an empty reference.
     */
    private static String userReference = "";
    private static JavaScriptRunner javaScriptRunner;
    /**
     * Bound to the main looper, so work posted here runs on the UI thread where the page callbacks
     * are evaluated.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A single scheduled thread runs the delayed terminal search after a USB device gains
     * permission.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Volatile because it is written from the scheduler thread and from the receiver on the main
     * thread; it keeps a run of USB events to one search until a detach clears it.
     */
    private static volatile boolean getAvailableTerminalsCalled = false;

    /**
     * Becomes true only in the UI-thread runnable at the end of setCredentials; softwareUpdate and
     * initialize both test it first.
     */
    private static Boolean initialized = false;
    /**
     * Set by softwareUpdate and cleared in onTmsUpdate; while it is true, charge reports an error
     * instead of starting a payment.
     */
    private static Boolean tmsUpdateInProgress = false;
    /**
     * Guards connectAndConfigure against overlapping calls; the finished listener resets it
     * whatever the result.
     */
    private static Boolean isConnecting = false;
    /**
     * Holds either "LIVE" or "STAGING", mapped from the constructor argument.
     */
    private static String environment;
    private static Activity activity;
    private static String deviceId;
    private static String orderUUID;
    /**
     * Handler names from the latest action() request; listeners that answer later, such as connect
     * or TMS results, call whichever names were stored last.
     */
    private static String actionSuccessHandler;
    private static String actionErrorHandler;
    /**
     * Last device status text pushed by DeviceUpdateListener; it stays null until the first
     * update, and charge treats null as usable.
     */
    private static String deviceUpdateStatus = null;
    /**
     * Handler names from the latest charge; onTransactionFinishedListener and the confirm path
     * report through them.
     */
    private static String paymentSuccessHandler;
    private static String paymentErrorHandler;

    /**
     * Snapshot of the pad state; action("getInfo") serialises it with Gson, so these public field
     * names become the JSON keys seen by the page.
     */
    public static class TerminalDetails {
        public boolean isConnected;
        public String deviceStatus;
        public String pinPadName;
        public String pinPadConnectionType;

        public TerminalDetails(boolean isConnected, String deviceStatus, String pinPadName, String pinPadConnectionType) {
            this.isConnected = isConnected;
            this.deviceStatus = deviceStatus;
            this.pinPadName = pinPadName;
            this.pinPadConnectionType = pinPadConnectionType;
        }
    }

    /**
     * One pad found by a search, paired with the connection type it was listed under.
     */
    static class SelectablePinPad {
        private final String pinPadName;
        private final String connectionType;

        public SelectablePinPad(String pinPadName, String connectionType) {
            this.pinPadName = pinPadName;
            this.connectionType = connectionType;
        }

        public String getPinPadName() {
            return pinPadName;
        }

        public String getConnectionType() {
            return connectionType;
        }
    }

    /**
     * Custom broadcast action carried by the permission PendingIntent; usbReceiver listens for it
     * next to the system attach and detach actions.
     */
    private static final String ACTION_USB_PERMISSION = "vmos.vitamojo.common.USB_PERMISSION";
    /**
     * Kept static so a new instance can unregister the previous instance's receiver before
     * registering its own; without this, each USB event would be handled once per instance.
     */
    private static BroadcastReceiver registeredUsbReceiver;

    /**
     * Sets shared state, swaps the USB receiver and queues initialisation; any environment other
     * than "live" selects staging, and a null environment throws NullPointerException at equals.
     */
    public Elavon(Activity activity, JavaScriptRunner javaScriptRunner, String apiKey, String environment, String deviceId) {
        var dtxBootupAction = DynatraceWrapper.getInstance().enterAction(ELAVON.getAction());
        this.activity = activity;
        this.deviceId = deviceId;
        this.javaScriptRunner = javaScriptRunner;
        this.environment = environment.equals("live") ? "LIVE" : "STAGING";
        this.apiKey = apiKey;
        // Only reports whether a key was supplied, never its value.
        dtxBootupAction.reportValue("api_key", apiKey != null ? "provided" : "missing");

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // Unregister uses the application context, matching the context used to register, so the
        // earlier receiver is found.
        if (registeredUsbReceiver != null) {
            activity.getApplicationContext().unregisterReceiver(registeredUsbReceiver);
        }
        activity.getApplicationContext().registerReceiver(usbReceiver, filter);
        registeredUsbReceiver = usbReceiver;
        // Returns at once; the library start runs on the executor, so callers cannot assume
        // initialisation is done when the constructor returns.
        initialize();
        dtxBootupAction.leaveAction();

    }

    /**
     * Reads the library status and derives a snapshot. A null PAYMENT_DEVICE_STATUS gives
     * "Disconnected" and false. Otherwise the XML is parsed and the pad counts as connected unless
     * the status text contains "disconnected" in any case. For example, "DeviceStatusConnected"
     * gives true and "DeviceStatusDisconnected" gives false. If parsing fails, deviceStatus stays
     * null and isConnected false.
     */
    public static TerminalDetails getTerminalDetails() {
        ChipDnaMobile chipDna = ChipDnaMobile.getInstance();
        Parameters status = chipDna.getStatus(null);
        String pinPadName = status.getValue("PIN_PAD_NAME");
        String pinPadConnectionType = status.getValue("PIN_PAD_CONNECTION_TYPE");
        String paymentDeviceStatus = status.getValue("PAYMENT_DEVICE_STATUS");
        String deviceStatus = null;
        boolean isConnected = false;

        if (paymentDeviceStatus != null) {
            try {
                deviceStatus = String.valueOf(ChipDnaMobileSerializer.deserializeDeviceStatus(paymentDeviceStatus).getStatus());
                // Uses a substring test, so any status whose name includes "disconnected" counts
                // as not connected.
                isConnected = !deviceStatus.toLowerCase().contains("disconnected");
            } catch (XmlPullParserException | IOException e) {
                System.out.println(e.getLocalizedMessage());
            }
        } else {
            // With no status XML, no pad is known, so the snapshot reports it as disconnected.
            deviceStatus = "Disconnected";
            isConnected = false;
        }

        return new TerminalDetails(isConnected, deviceStatus, pinPadName, pinPadConnectionType);
    }

    /**
     * An attach or a permission result re-runs the device scan. A detach only clears the search
     * flag so that the next attach can trigger a new search.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        System.out.println("USB_DEVICE_ATTACHED");
                        checkDevicePermissions(activity.getApplicationContext());
                        quickReportEvent(ELAVON.getAction(), "usb_device_attached");
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        System.out.println("USB_DEVICE_DETACHED");
                        getAvailableTerminalsCalled = false;
                        quickReportEvent(ELAVON.getAction(), "usb_device_detached");
                        break;
                    case ACTION_USB_PERMISSION:
                        System.out.println("ACTION_USB_PERMISSION");
                        checkDevicePermissions(activity.getApplicationContext());
                        break;
                }
            }
        }
    };

    /**
     * Goes over every USB device. When a device whose product name contains "Gadget" already has
     * permission, a search is scheduled two seconds later. Any device without permission gets a
     * request. The user's answer comes back as ACTION_USB_PERMISSION, which re-enters this method;
     * at that point the device has permission and the search is scheduled.
     */
    private void checkDevicePermissions(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        System.out.println("Running checkDevicePermissions, has devices assigned: " + !usbManager.getDeviceList().isEmpty());
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                String deviceName = device.getProductName();
                if (deviceName != null && deviceName.contains("Gadget")) {
                    if (usbManager.hasPermission(device)) {
                        System.out.println("Found a device with 'Gadget' in its name: " + deviceName);
                        // Search for terminals once, shortly after the device becomes available
                        scheduler.schedule(() -> {
                            if (!getAvailableTerminalsCalled) {
                                getAvailableTerminalsCalled = true;
                                getAvailableTerminals();
                            }
                        }, 2, TimeUnit.SECONDS);

                    }
                }

                // Runs for every device, not just "Gadget" ones, so any attached USB device
                // without permission triggers a system permission prompt.
                if (usbManager.hasPermission(device)) {
                    System.out.println("Permission already granted for device: " + deviceName);
                } else {
                    System.out.println("Requesting permission for device: " + deviceName);
                    requestDevicePermission(context, device);
                }
            }
        }
    }

    /**
     * Clears the search guard in the same way the detach branch of usbReceiver does.
     */
    private void resetGetAvailableTerminalsFlag() {
        getAvailableTerminalsCalled = false;
    }

    /**
     * Asks the system for access to one device; the answer is broadcast back to usbReceiver
     * through the PendingIntent built here.
     */
    private void requestDevicePermission(Context context, UsbDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        quickReportEvent(ELAVON.getAction(), "usb_permissions_request");
        if (usbManager != null && device != null) {
            System.out.println("Requesting USB permission for device: " + device.getProductName());
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the latest device. FLAG_IMMUTABLE satisfies the mutability flag that
            // Android 12 and later require.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            usbManager.requestPermission(device, permissionIntent);
        } else {
            System.out.println("UsbManager or device is null");
            quickReportEvent(ELAVON.getAction(), "no_usb_devices");
        }
    }

    /**
     * Asks the library for a forced TMS update, full when fullUpdate is true; the outcome arrives
     * later in onTmsUpdate, which reports to the action handlers and clears tmsUpdateInProgress.
     */
    public static void softwareUpdate(Boolean fullUpdate) {
        // Before credentials are set the library is not ready, so the request is refused and the
        // action error handler is called.
        if (!initialized) {
            quickReportError(ELAVON.getAction(), "terminal_not_initialised", null);
            javaScriptRunner.evaluateJavascript(actionErrorHandler + "(\"ChipDNA is not initialised\")", false, "ACTION FAILED");
            return;
        }

        // Maps the Boolean to the "True"/"False" strings the library parameters use; a null
        // argument throws on unboxing.
        String tmsUpdateType = fullUpdate ? "True" : "False";
        Parameters parameters = new Parameters();
        parameters.add("FORCE_TMS_UPDATE", "True");
        parameters.add("FULL_TMS_UPDATE", tmsUpdateType);
        ChipDnaMobile chipDnaMobile = ChipDnaMobile.getInstance();
        chipDnaMobile.requestTmsUpdate(parameters);
        // The flag is raised only after the request call returns; from then on charge refuses
        // payments until onTmsUpdate arrives.
        tmsUpdateInProgress = true;
    }

    /**
     * Runs on the executor thread. ChipDnaMobile.initialize executes on its own thread, and
     * FutureTask.get blocks the executor until that call returns. On a "True" RESULT, listeners
     * are registered before credentials are set. This order matters because setCredentials starts
     * the USB scan, and the connect results of that scan need the listeners in place.
     */
    public void initialize() {
        executor.execute(() -> {
            var dtxBootupAction = DynatraceWrapper.getInstance().getAction(ELAVON.getAction());
            dtxBootupAction.reportValue("elavon_init", initialized.toString());
            if (!initialized) {
                Parameters parameters = new Parameters();
                parameters.add("PASSWORD", "1111");
                Callable<Parameters> callable = () -> ChipDnaMobile.initialize(activity.getApplicationContext(), parameters);
                FutureTask<Parameters> initFuture = new FutureTask<>(callable);
                var thread = new Thread(initFuture);
                thread.start();
                try {
                    Parameters initResult = initFuture.get();
                    // containsKey is checked first so that a result without RESULT goes to the
                    // error branch instead of throwing on getValue.
                    if (initResult.containsKey("RESULT") && initResult.getValue("RESULT").equalsIgnoreCase("True")) {
                        System.out.println("ChipDna Mobile initialised");
                        System.out.println("Version: " + ChipDnaMobile.getSoftwareVersion() + ", Name: " + ChipDnaMobile.getSoftwareVersionName());
                        dtxBootupAction.reportValue("elavon_init", "Version: " + ChipDnaMobile.getSoftwareVersion() + ", Name: " + ChipDnaMobile.getSoftwareVersionName());

                        registerListeners();
                        setCredentials();
                    } else {
                        dtxBootupAction.reportError("elavon_init", null);
                        String remainingAttempts = initResult.getValue("REMAINING_ATTEMPTS");
                        String errorMessage = "Error while initialising ChipDna Mobile: " + initResult.getValue("ERRORS");
                        System.out.println(errorMessage);
                        System.out.println(initResult.getValue("ERROR_DESCRIPTION"));
                        // When the password counter reports "0" remaining, the message about the
                        // attempt limit replaces the generic error text.
                        if ("0".equalsIgnoreCase(remainingAttempts)) {
                            errorMessage = "Reached password attempt limit, remaining: (" + remainingAttempts + ") times";
                        }
                        // This code runs on the executor, so the error is posted to the main
                        // thread rather than evaluated here.
                        postActionError(errorMessage);
                        initialized = false;
                    }
                } catch (Exception e) {
                    // Catches InterruptedException and ExecutionException from get, as well as
                    // runtime failures in the success branch.
                    dtxBootupAction.reportError("elavon_init", e).leaveAction();
                    System.out.println("An error occurred during initialisation" + e.getLocalizedMessage());
                    postActionError("An error occurred during initialisation: " + e.getLocalizedMessage());
                }
            }
            dtxBootupAction.leaveAction();
        });
    }

    /**
     * Searches USB only, with both Bluetooth options off. Clearing the old listeners first means a
     * single AvailablePinPadsListener receives this result, which leads to a connectTerminal call
     * for each pad found.
     */
    public static void getAvailableTerminals() {
        System.out.println("get available terminals, in progress " + deviceUpdateStatus);
        Parameters params = new Parameters();
        params.add("SEARCH_PIN_PADS_BLUETOOTH", "False");
        params.add("SEARCH_PIN_PADS_BLUETOOTH_LE", "False");
        params.add("SEARCH_PIN_PADS_USB", "True");
        ChipDnaMobile.getInstance().clearAllAvailablePinPadsListeners();
        IAvailablePinPadsListener pinPadsListener = new AvailablePinPadsListener();
        ChipDnaMobile.getInstance().addAvailablePinPadsListener(pinPadsListener);
        ChipDnaMobile.getInstance().getAvailablePinPads(params);
        quickReportEvent(ELAVON.getAction(), "get_available_terminals");
    }

    /**
     * Stores the action handler names for later listeners, then dispatches on the action name.
     * Names not listed in the switch do nothing apart from being reported. "cancel" voids by the
     * reference of the last charge, and "connectTerminal" reconnects to the pad named in the
     * current status.
     */
    public void action(JSONObject jsonOrder) throws InvalidOrderException {
        var actionData = parseActionData(jsonOrder);
        String action = actionData.getAction();
        actionSuccessHandler = actionData.getSuccessHandler();
        actionErrorHandler = actionData.getErrorHandler();
        Parameters parameters = new Parameters();
        TerminalDetails terminalDetails;
        switch (action) {
            case "getInfo":
                terminalDetails = getTerminalDetails();
                // Gson output is escaped for a JS string literal and parsed again in the page, so
                // the success handler receives an object such as
                // {"isConnected":true,"deviceStatus":"DeviceStatusConnected",...}.
                javaScriptRunner.evaluateJavascript(actionSuccessHandler + "(JSON.parse(\"" + escapeJs(new Gson().toJson(terminalDetails)) + "\"))", true, "ACTION SUCCESS");
                break;
            case "update":
                softwareUpdate(true);
                break;
            case "getTerminals":
                getAvailableTerminals();
                break;
            case "terminate":
                ChipDnaMobile chipDna = ChipDnaMobile.getInstance();
                Parameters emptyParams = new Parameters();
                // The response of terminateTransaction is not read here, and no callback is made
                // for this action.
                chipDna.terminateTransaction(emptyParams);
                break;
            case "cancel":
                parameters.add("USER_REFERENCE", userReference);
                doCancelTransaction(parameters);
                break;
            case "connectTerminal":
                terminalDetails = getTerminalDetails();
                connectTerminal(terminalDetails.pinPadName, terminalDetails.pinPadConnectionType);
                break;
            case "connectAndConfigure":
                connectAndConfigure();
                break;
        }
        quickReportValue(ELAVON.getAction(), "action", action);
    }

    /**
     * Holds the fields of one action request, parsed once by parseActionData.
     */
    final static private class ActionData {
        private final String successHandler;
        private final String errorHandler;
        private final String action;
        private final String terminalId;

        private ActionData(String successHandler, String errorHandler, String action, String terminalId) {
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
            this.action = action;
            this.terminalId = terminalId;
        }

        public String getSuccessHandler() {
            return successHandler;
        }

        public String getErrorHandler() {
            return errorHandler;
        }

        public String getAction() {
            return action;
        }

        public String getTerminalId() {
            return terminalId;
        }
    }

    /**
     * "success", "error" and "action" are required; if any is absent or not a string, the
     * monitoring action records the error and InvalidOrderException is thrown. terminalId defaults
     * to "".
     */
    private ActionData parseActionData(JSONObject jsonOrder) throws InvalidOrderException {
        var dtxBootupAction = DynatraceWrapper.getInstance().getAction(ELAVON.getAction());
        try {
            String successHandler = jsonOrder.getString("success");
            String errorHandler = jsonOrder.getString("error");
            String action = jsonOrder.getString("action");
            String terminalId = jsonOrder.optString("terminalId", "");
            dtxBootupAction.reportValue("action", action).reportValue("terminal_id", terminalId);
            dtxBootupAction.leaveAction();
            return new ActionData(successHandler, errorHandler, action, terminalId);
        } catch (Exception e) {
            dtxBootupAction.reportError("action", e).leaveAction();
            throw new InvalidOrderException();
        }
    }

    /**
     * Parses the order, stores its handlers and IDs in shared fields, then picks one path. A
     * disconnected or unconfigured status starts a reconnect and fails the payment at once. A
     * pending TMS update also fails it. Only otherwise is the transaction started. The gate uses
     * deviceUpdateStatus from the device listener, not the snapshot taken just before.
     */
    public void charge(JSONObject jsonOrder) throws InvalidOrderException {
        var dtxAction = DynatraceWrapper.getInstance().enterAction(ELAVON.getAction())
                .reportValue("transaction_type", "charge");
        OrderData orderData = parseOrderData(jsonOrder);
        setupTransactionDetails(dtxAction, orderData);
        TerminalDetails terminalDetails = getTerminalDetails();
        if (isTerminalDisconnectedOrUnconfigured()) {
            handleTerminalConnectionIssue(terminalDetails, dtxAction);
        } else if (tmsUpdateInProgress) {
            handleTmsUpdateInProgress(terminalDetails, dtxAction);
        } else {
            processTransaction(orderData, terminalDetails);
            dtxAction.leaveAction();
        }
    }

    /**
     * Overwrites the shared payment fields; the asynchronous finish and confirm callbacks read
     * them when they fire, so a second charge before the first finishes makes both report under
     * the second order's handlers and UUID.
     */
    private void setupTransactionDetails(CustomDTXActionInterface dtxAction, OrderData orderData) {
        paymentSuccessHandler = orderData.getSuccessHandler();
        paymentErrorHandler = orderData.getErrorHandler();
        orderUUID = orderData.getOrderUUID();
        userReference = orderData.getTransactionUUID();
        dtxAction.reportValue("order_uuid", orderUUID);
        dtxAction.reportValue("user_ref", userReference);
    }

    /**
     * Uses constant-first equals, so a null status (no device update yet) gives false and the
     * charge goes ahead.
     */
    private boolean isTerminalDisconnectedOrUnconfigured() {
        return DEVICE_STATUS_DISCONNECTED.equals(deviceUpdateStatus) ||
                DEVICE_STATUS_CONNECTED_UNCONFIGURED.equals(deviceUpdateStatus);
    }

    /**
     * Builds a message such as "DeviceStatusDisconnected, TID: P1, deviceId: D1". It starts
     * connectAndConfigure, which does nothing while a connect is already running, and reports the
     * failure without retrying the payment.
     */
    private void handleTerminalConnectionIssue(TerminalDetails terminalDetails, CustomDTXActionInterface dtxAction) {
        String errorMessage = (deviceUpdateStatus.equals(DEVICE_STATUS_DISCONNECTED) ? DEVICE_STATUS_DISCONNECTED : DEVICE_STATUS_CONNECTED_UNCONFIGURED) +
                ", TID: " + terminalDetails.pinPadName + ", deviceId: " + deviceId;
        connectAndConfigure();
        handleError(errorMessage);
        dtxAction.leaveAction();
    }

    /**
     * Rejects the payment while a TMS update runs, naming the pad and device in the message.
     */
    private void handleTmsUpdateInProgress(TerminalDetails terminalDetails, CustomDTXActionInterface dtxAction) {
        String errorMessage = "TmsUpdate in progress, TID: " + terminalDetails.pinPadName + ", deviceId: " + deviceId;
        handleError(errorMessage);
        dtxAction.leaveAction();
    }

    /**
     * Calls the payment error handler as handler("orderUUID","message"), with both values escaped
     * for a double-quoted JS string.
     */
    private void handleError(String errorMessage) {
        javaScriptRunner.evaluateJavascript(paymentErrorHandler + "(\"" + escapeJs(orderUUID) + "\",\"" + escapeJs(errorMessage) + "\")",
                false, "PAYMENT FAILED");
    }

    /**
     * Escapes quotes, backslashes and control characters for a JavaScript string literal;
     * StringEscapeUtils returns null for null, which string concatenation then writes as "null".
     */
    private static String escapeJs(String value) {
        return StringEscapeUtils.escapeEcmaScript(value);
    }

    /**
     * Posting to the main handler lets callers on the executor or other threads report errors
     * through the runner on the UI thread.
     */
    private static void postActionError(String message) {
        handler.post(() -> javaScriptRunner.evaluateJavascript(actionErrorHandler + "(\"" + escapeJs(message) + "\")", false, "ACTION FAILED"));
    }

    /**
     * Adds the amount and the reference, then either confirms an earlier authorisation or starts a
     * card SALE for the actual amount. Math.toIntExact throws ArithmeticException for amounts
     * above 2147483647 minor units.
     */
    private void processTransaction(OrderData orderData, TerminalDetails terminalDetails) {
        Parameters parameters = new Parameters();
        parameters.add("AMOUNT", Math.toIntExact(orderData.getOrderAmount()));
        parameters.add("USER_REFERENCE", userReference);

        if (isConfirmTransaction(orderData)) {
            parameters.add("TIP_AMOUNT", (String) null);
            parameters.add("CLOSE_TRANSACTION", TRUE);
            doConfirmTransaction(parameters, terminalDetails);
        } else {
            parameters.add("AMOUNT_TYPE", "ACTUAL_AMOUNT");
            // The currency is upper-cased, so "gbp" is sent as "GBP".
            parameters.add("CURRENCY", orderData.getCurrency().toUpperCase());
            parameters.add("TRANSACTION_TYPE", "SALE");
            parameters.add("PAYMENT_METHOD", "CARD");
            doAuthoriseTransaction(parameters, terminalDetails);
        }
    }

    /**
     * Only the exact lowercase "confirm" selects the confirm path; parseOrderData defaults a
     * missing type to "charge".
     */
    private boolean isConfirmTransaction(OrderData orderData) {
        String transactionType = orderData.getType();
        return transactionType != null && "confirm".equals(transactionType);
    }

    /**
     * startTransaction runs on the calling thread, and its response only says whether the start
     * was accepted. The final result arrives in onTransactionFinishedListener. A "False" RESULT
     * reports at once. A PinPadNotConnected error also starts a reconnect, and any error text
     * containing "update" in any case starts a full software update.
     */
    private void doAuthoriseTransaction(Parameters parameters, TerminalDetails terminalDetails) {
        Parameters response = ChipDnaMobile.getInstance().startTransaction(parameters);

        var dynatraceAction = DynatraceWrapper.getInstance().getAction(ELAVON.getAction())
                .reportValue("result_code", response.getValue("RESULT"))
                .reportValue("order_uuid", orderUUID);

        // RESULT is compared with "False" exactly, so any other value, or no RESULT at all, is
        // left for the finish listener to report.
        if (response.containsKey("RESULT") && response.getValue("RESULT").equals(FALSE)) {
            String errorMessage = response.getValue("ERRORS");
            String callback = paymentErrorHandler + "(\"" + escapeJs(orderUUID) + "\",\"" + escapeJs("TID:" + terminalDetails.pinPadName +
                    " is connected " + terminalDetails.isConnected + ", action: doAuthoriseTransaction, " + errorMessage + ", " + response.getValue("ERROR_DESCRIPTION")) + "\")";
            javaScriptRunner.evaluateJavascript(callback, false, "PAYMENT FAILED");
            System.out.println("payment failed " + errorMessage);
            if (errorMessage != null && errorMessage.equals(EMV_ERROR_PIN_PAD_NOT_CONNECTED)) {
                connectTerminal(terminalDetails.pinPadName, terminalDetails.pinPadConnectionType);
            }
            if (errorMessage != null && errorMessage.toLowerCase().contains("update".toLowerCase())) {
                softwareUpdate(true);
            }
        }
        dynatraceAction.leaveAction();
    }

    /**
     * Runs confirmTransaction on the executor and handles its result on the main thread. The
     * presence of ERRORS decides failure. Success calls the payment handler with seven arguments:
     * the order UUID, the reference, the card, the scheme, both receipts, the raw response and the
     * tag "confirm".
     */
    private void doConfirmTransaction(Parameters parameters, TerminalDetails terminalDetails) {
        executor.execute(() -> {
            var response = ChipDnaMobile.getInstance().confirmTransaction(parameters);
            var dtxCurrentAction = DynatraceWrapper.getInstance().getAction(ELAVON.getAction());
            handler.post(() -> {
                TransactionData transactionData = parseTransactionData(response);
                dtxCurrentAction.reportValue("transaction_type", "confirm")
                        .reportValue("order_uuid", orderUUID)
                        .reportValue("transaction_ref", transactionData.getReference())
                        .reportValue("user_ref", userReference);

                if (response.getValue("ERRORS") != null) {
                    String errorMessage = response.getValue("ERRORS");
                    String callback = paymentErrorHandler + "(\"" + escapeJs(orderUUID) + "\",\"" + escapeJs("TID:" + terminalDetails.pinPadName +
                            " is connected " + terminalDetails.isConnected + ", action: doConfirmTransaction, " + errorMessage + ", deviceId:" + deviceId) + "\")";
                    javaScriptRunner.evaluateJavascript(callback, false, "PAYMENT FAILED");
                    System.out.println("Confirm transaction failed: " + errorMessage);
                } else {
                    // The receipts and the raw response are added without escapeJs here because
                    // parseTransactionData has already escaped them; escaping again would double
                    // the backslashes.
                    String callback = paymentSuccessHandler + "(\"" + escapeJs(orderUUID) + "\",\"" +
                            escapeJs(transactionData.getReference()) + "\",\"" + escapeJs(transactionData.getLast4()) + "\",\"" +
                            escapeJs(transactionData.getScheme()) + "\", \"" + transactionData.getCustomerTicket() + "\", " +
                            "\"" + transactionData.getMerchantTicket() + "\", " +
                            "\"" + transactionData.getEscapedResponse() + "\", \"confirm\")";
                    javaScriptRunner.evaluateJavascript(callback, true, "PAYMENT SUCCESS");
                }
                dtxCurrentAction.leaveAction();
            });
        });
    }

    /**
     * Holds the result fields a success callback needs; the receipt and response values are
     * already escaped for JavaScript.
     */
    private static class TransactionData {
        private final String reference;
        private final String last4;
        private final String scheme;
        private final String customerTicket;
        private final String merchantTicket;
        private final String escapedResponse;

        private TransactionData(String reference, String last4, String scheme, String customerTicket, String merchantTicket, String escapedResponse) {
            this.reference = reference;
            this.last4 = last4;
            this.scheme = scheme;
            this.customerTicket = customerTicket;
            this.merchantTicket = merchantTicket;
            this.escapedResponse = escapedResponse;
        }

        public String getReference() {
            return reference;
        }

        public String getLast4() {
            return last4;
        }

        public String getScheme() {
            return scheme;
        }

        public String getCustomerTicket() {
            return customerTicket;
        }

        public String getMerchantTicket() {
            return merchantTicket;
        }

        public String getEscapedResponse() {
            return escapedResponse;
        }
    }

    /**
     * Collects callback values from a result. The reference is the USER_REFERENCE echoed back, and
     * last4 holds the MASKED_PAN value exactly as the library returns it. Each receipt is escaped
     * once when present and stays null otherwise. The whole parameter set is serialised with Gson
     * and escaped so the page can read every raw field.
     */
    private static TransactionData parseTransactionData(Parameters param) {
        String escapedResponse = StringEscapeUtils.escapeEcmaScript(new Gson().toJson(param));
        String ref = param.getValue("USER_REFERENCE");
        String last4 = param.getValue("MASKED_PAN");
        String scheme = param.getValue("CARD_SCHEME_ID");
        String tid = param.getValue("PIN_PAD_NAME");
        System.out.println("pinpadname" + tid);
        String customerTicketOriginal = param.getValue("PREFORMATTED_CUSTOMER_RECEIPT");
        String merchantTicketOriginal = param.getValue("PREFORMATTED_MERCHANT_RECEIPT");
        String customerTicket = customerTicketOriginal != null ? escapeJs(customerTicketOriginal) : customerTicketOriginal;
        String merchantTicket = merchantTicketOriginal != null ? escapeJs(merchantTicketOriginal) : merchantTicketOriginal;

        return new TransactionData(ref, last4, scheme, customerTicket, merchantTicket, escapedResponse);
    }

    /**
     * Voids the transaction named by USER_REFERENCE on the executor. The response is only logged
     * and reported to monitoring on the main thread; the page gets no callback.
     */
    private void doCancelTransaction(Parameters parameters) {
        executor.execute(() -> {
            try {
                // The outer catch keeps an exception from the void call from killing the
                // executor's single worker thread.
                Parameters response = ChipDnaMobile.getInstance().voidTransaction(parameters);
                handler.post(() -> {  // Posting the task back to the main thread
                    try {
                        String objectAsString = new Gson().toJson(response);
                        quickReportValue(ELAVON.getAction(), "cancel_transaction", objectAsString);
                        System.out.println("Cancel Transaction Response: " + response.getValue("RESULT"));
                        System.out.println("Cancel Transaction Response: " + response.getValue("ERRORS"));
                        System.out.println("Cancel Transaction Response: " + response.getValue("ERROR_DESCRIPTION"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Fetches the information for one transaction on the executor, then logs it and reports it
     * from the main thread without any page callback.
     */
    private void doGetTransaction(Parameters parameters) {
        executor.execute(() -> {
            Parameters response = ChipDnaMobile.getInstance().getTransactionInformation(parameters);
            handler.post(() -> {  // Posting the task back to the main thread
                String objectAsString = new Gson().toJson(response);
                quickReportValue(ELAVON.getAction(), "get_transaction", objectAsString);
                System.out.println("Get Transaction Response: " + objectAsString);
            });


        });
    }

    /**
     * Runs on the executor right after a successful start. Without a key it returns early, leaving
     * initialized false and skipping the USB scan. Otherwise it sets the key, environment and
     * application identifier, then on the UI thread marks the module ready and scans USB devices,
     * which starts terminal discovery.
     */
    private void setCredentials() {
        var dtxCurrentAction = DynatraceWrapper.getInstance().getAction(ELAVON.getAction());
        dtxCurrentAction.reportValue("setCredentials api key", apiKey != null ? "provided" : "missing");
        if (apiKey == null) {
            return;
        }
        System.out.println(environment);
        System.out.println(appName);
        Parameters parameters = new Parameters();
        parameters.add("API_KEY", apiKey);
        parameters.add("ENVIRONMENT", environment);
        parameters.add("APPLICATION_IDENTIFIER", appName);
        dtxCurrentAction.reportValue("environment", environment);
        dtxCurrentAction.reportValue("app_name", appName);
        ChipDnaMobile.getInstance().setProperties(parameters);
        // initialized changes on the UI thread only after setProperties has returned, so
        // softwareUpdate cannot pass its check while the credentials are still being applied.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                checkDevicePermissions(activity.getApplicationContext());
            }
        });

        dtxCurrentAction.leaveAction();
    }

    /**
     * Each add call attaches a new listener object, so running this a second time would make each
     * event reach two listeners.
     */
    private void registerListeners() {
        ChipDnaMobile.getInstance().addConnectAndConfigureFinishedListener(new ConnectAndConfigureFinishedListener());
        ChipDnaMobile.getInstance().addConfigurationUpdateListener(new ConfigurationUpdateListener());
        ChipDnaMobile.getInstance().addDeviceUpdateListener(new DeviceUpdateListener());
        ChipDnaMobile.getInstance().addCardDetailsListener(new CardDetailsListener());
        // A single listener handles all transaction related callbacks
        TransactionListener transactionListener = new TransactionListener();
        ChipDnaMobile.getInstance().addTransactionUpdateListener(transactionListener);
        ChipDnaMobile.getInstance().addTransactionFinishedListener(transactionListener);
        ChipDnaMobile.getInstance().addDeferredAuthorizationListener(transactionListener);
        ChipDnaMobile.getInstance().addSignatureVerificationListener(transactionListener);
        ChipDnaMobile.getInstance().addVoiceReferralListener(transactionListener);
        ChipDnaMobile.getInstance().addPartialApprovalListener(transactionListener);
        ChipDnaMobile.getInstance().addForceAcceptanceListener(transactionListener);
        ChipDnaMobile.getInstance().addVerifyIdListener(transactionListener);
        ChipDnaMobile.getInstance().addApplicationSelectionListener(transactionListener);
        ChipDnaMobile.getInstance().addUserNotificationListener(transactionListener);
        ChipDnaMobile.getInstance().addSignatureCaptureListener(transactionListener);
        ChipDnaMobile.getInstance().addTmsUpdateListener(transactionListener);
    }

    /**
     * Reads the order JSON. If a required field is absent or the wrong type, the error is reported
     * and InvalidOrderException is thrown.
     */
    private OrderData parseOrderData(JSONObject jsonOrder) throws InvalidOrderException {
        var dtxCurrentAction = DynatraceWrapper.getInstance().getAction(ELAVON.getAction());
        try {
            // Amount is converted to minor currency units
            Long orderAmount = Math.round(jsonOrder.getDouble("amount") * 100.0);
            String orderUuid = jsonOrder.getString("orderUUID");
            String transactionUuid = jsonOrder.getString("transactionUUID");
            String currency = jsonOrder.getString("currency");
            String type = jsonOrder.optString("type", "charge");
            String successHandler = jsonOrder.getString("success");
            String errorHandler = jsonOrder.getString("error");
            dtxCurrentAction.reportValue("order_uuid", orderUuid)
                    .reportValue("order_total", orderAmount.longValue())
                    .reportValue("transaction_type", type)
                    .reportValue("transaction_uuid", transactionUuid);
            dtxCurrentAction.leaveAction();
            return new OrderData(orderAmount, orderUuid, transactionUuid, currency, type, successHandler, errorHandler);
        } catch (Exception e) {
            dtxCurrentAction.reportError("parseOrderData", e).leaveAction();
            throw new InvalidOrderException();
        }
    }

    /**
     * Holds the parsed fields of one order; the amount is in minor units.
     */
    private static class OrderData {
        private final Long orderAmount;
        private final String orderUUID;
        private final String transactionUUID;
        private final String currency;
        private final String successHandler;
        private final String errorHandler;
        private final String type;

        private OrderData(Long orderAmount, String orderUUID, String transactionUUID, String currency, String type, String successHandler, String errorHandler) {
            this.orderAmount = orderAmount;
            this.orderUUID = orderUUID;
            this.transactionUUID = transactionUUID;
            this.currency = currency;
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
            this.type = type;
        }

        public Long getOrderAmount() {
            return orderAmount;
        }

        public String getOrderUUID() {
            return orderUUID;
        }

        public String getTransactionUUID() {
            return transactionUUID;
        }

        public String getCurrency() {
            return currency;
        }

        public String getType() {
            return type;
        }

        public String getSuccessHandler() {
            return successHandler;
        }

        public String getErrorHandler() {
            return errorHandler;
        }
    }

    /**
     * Clears isConnecting on every result so that connectAndConfigure can run again. Success calls
     * the action success handler on the UI thread. Failure joins ERRORS and ERROR_DESCRIPTION and
     * calls the error handler directly on the callback thread.
     */
    private static class ConnectAndConfigureFinishedListener implements IConnectAndConfigureFinishedListener {
        @Override
        public void onConnectAndConfigureFinished(Parameters parameters) {
            quickReportValue(ELAVON.getAction(), "connect_and_configure", parameters.getValue("RESULT"));
            isConnecting = false;
            System.out.println("connect and configure listener " + parameters.getValue("ERRORS"));
            if (parameters.containsKey("RESULT") && parameters.getValue("RESULT").equalsIgnoreCase(TRUE)) {
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String callback = actionSuccessHandler + "(\"Successfully connected to terminal\")";
                        javaScriptRunner.evaluateJavascript(callback, true, "ACTION SUCCESS");
                    }
                });
            } else {
                String errors = parameters.getValue("ERRORS");
                errors += " " + parameters.getValue("ERROR_DESCRIPTION");
                String callback = actionErrorHandler + "(\"Failed to initialise PINpad: " + escapeJs(errors) + "\")";
                javaScriptRunner.evaluateJavascript(callback, false, "ACTION FAILED");
            }
        }
    }

    /**
     * Only logs configuration update progress.
     */
    private static class ConfigurationUpdateListener implements IConfigurationUpdateListener {

        @Override
        public void onConfigurationUpdateListener(Parameters parameters) {
            System.out.println("onConfigurationUpdateListener: " + parameters.getValue("CONFIGURATION_UPDATE"));
        }
    }

    /**
     * Stores the parsed status text, such as "DeviceStatusDisconnected", for charge to test. A
     * parse failure stores null, which charge treats the same as no status.
     */
    private static class DeviceUpdateListener implements IDeviceUpdateListener {

        @Override
        public void onDeviceUpdate(Parameters parameters) {
            String deviceUpdate = parameters.getValue("DEVICE_UPDATE");
            String deviceStatus = null;
            try {
                deviceStatus = String.valueOf(ChipDnaMobileSerializer.deserializeDeviceStatus(deviceUpdate).getStatus());
            } catch (XmlPullParserException e) {
                System.out.println(e.getLocalizedMessage());
            } catch (IOException e) {
                System.out.println(e.getLocalizedMessage());
            }
            System.out.println("onDeviceUpdate: " + deviceStatus);
            deviceUpdateStatus = deviceStatus;
        }
    }

    /**
     * Only logs the masked card number from the card details.
     */
    private static class CardDetailsListener implements ICardDetailsListener {

        @Override
        public void onCardDetails(Parameters parameters) {
            System.out.println("onCardDetails: " + parameters.getValue("MASKED_PAN"));
        }
    }

    /**
     * Parses the search result on a new thread and builds a list of (name, type) pairs; a map with
     * one type listing pads A and B gives two entries. On the UI thread, an empty list calls the
     * action error handler, and each entry is passed to connectTerminal.
     */
    private static class AvailablePinPadsListener implements IAvailablePinPadsListener {

        @Override
        public void onAvailablePinPads(Parameters parameters) {
            var dtxCurrentAction = DynatraceWrapper.getInstance().getAction(ELAVON.getAction());
            dtxCurrentAction.reportEvent("available_terminals");
            String value = parameters.getValue("AVAILABLE_PIN_PADS");

            // Move the execution off the main thread
            Thread thread = new Thread(() -> {
                List<SelectablePinPad> pinPads = new ArrayList<>();
                try {
                    HashMap<String, ArrayList<String>> availablePinPads = ChipDnaMobileSerializer.deserializeAvailablePinPads(value);

                    for (String connectionType : availablePinPads.keySet()) {
                        for (String pinPadName : Objects.requireNonNull(availablePinPads.get(connectionType))) {
                            dtxCurrentAction.reportValue("available_terminals", String.join(", ", value))
                                    .reportValue("connection_type", connectionType)
                                    .reportValue("terminal_name", pinPadName);
                            pinPads.add(new SelectablePinPad(pinPadName, connectionType));
                        }
                    }
                } catch (XmlPullParserException | IOException e) {
                    System.out.println(e.getLocalizedMessage());
                    // After a parse error the list keeps only the pads added before the failure,
                    // often none, and the UI step then reports that no pads are available.
                    dtxCurrentAction.reportError("available_terminals", e).leaveAction();
                }

                HandlerUtils.runOnUiThread(() -> {
                    System.out.println("Has available pin pads " + !pinPads.isEmpty());

                    if (pinPads.isEmpty()) {
                        System.out.println(parameters.getValue("CHIPDNA_STATUS"));
                        System.out.println(parameters.getValue("RESULT"));
                        System.out.println(parameters.getValue("ERRORS"));
                        System.out.println(parameters.getValue("ERROR_DESCRIPTION"));
                        String callback = actionErrorHandler + "(\"No pin pad devices available\")";
                        javaScriptRunner.evaluateJavascript(callback, false, "ACTION FAILED");
                    }

                    for (var pinPad : pinPads) {
                        dtxCurrentAction.reportValue("available_terminals", value.toString())
                                .reportValue("connection_type", pinPad.connectionType)
                                .reportValue("terminal_name", pinPad.pinPadName);
                        System.out.println(pinPad.pinPadName);
                        System.out.println(pinPad.connectionType);
                        connectTerminal(pinPad.pinPadName, pinPad.connectionType);
                    }
                });
            });

            thread.start(); // Start the new thread
        }
    }

    /**
     * Starts the library connect-and-configure call, passing the current status parameters back to
     * it. isConnecting keeps overlapping calls out until ConnectAndConfigureFinishedListener
     * resets the flag.
     */
    public static void connectAndConfigure() {
        System.out.println("connectAndConfigure started");

        if (!isConnecting) {
            ChipDnaMobile chipDnaMobile = ChipDnaMobile.getInstance();

            chipDnaMobile.connectAndConfigure(chipDnaMobile.getStatus(null));
            isConnecting = true;
        }
    }

    /**
     * Sets the pad name and connection type through setProperties on a common-pool thread. A
     * "True" RESULT goes on to connectAndConfigure. Otherwise the error is reported, and an
     * AnotherOperationBeingProcessed error also starts a new search, which comes back through
     * AvailablePinPadsListener.
     */
    public static void connectTerminal(String pinPadName, String pinPadConnectionType) {
        var dtxCurrentAction = DynatraceWrapper.getInstance().getAction(ELAVON.getAction());
        CompletableFuture.supplyAsync(() -> {
            Parameters parameters = new Parameters();
            parameters.add("PIN_PAD_NAME", pinPadName);
            parameters.add("PIN_PAD_CONNECTION_TYPE", pinPadConnectionType);
            System.out.println("Connect terminal: " + pinPadName + ",  " + pinPadConnectionType);
            dtxCurrentAction.reportValue("connect_terminal", pinPadName)
                    .reportValue("terminal_connection_type", pinPadConnectionType);

            return ChipDnaMobile.getInstance().setProperties(parameters);
        }).thenAccept(response -> {
            dtxCurrentAction.reportValue("connect_terminal_response", response.getValue("RESULT"));
            System.out.println("Connect terminal error: " + response.getValue("ERRORS"));
            System.out.println("Connect terminal error: " + response.getValue("ERROR_DESCRIPTION"));

            if (response.containsKey("RESULT") && response.getValue("RESULT").equalsIgnoreCase("True")) {
                connectAndConfigure();
            } else {
                if (response.getValue("ERRORS").equals("AnotherOperationBeingProcessed")) {
                    System.out.println("Another operation in process, run again");
                    getAvailableTerminals();
                }
                String callback = actionErrorHandler + "(\"" + escapeJs(response.getValue("ERROR_DESCRIPTION") + " : " + response.getValue("ERRORS")) + "\")";
                javaScriptRunner.evaluateJavascript(callback, false, "ACTION FAILED");
            }
        });
        dtxCurrentAction.leaveAction();
    }

    /**
     * A single object receives every transaction-stage callback; registerListeners adds it under
     * each listener interface.
     */
    private static class TransactionListener implements ITransactionUpdateListener, ITransactionFinishedListener, IDeferredAuthorizationListener, ISignatureVerificationListener, IVoiceReferralListener, IPartialApprovalListener, IForceAcceptanceListener, IVerifyIdListener, IApplicationSelectionListener, IUserNotificationListener, ISignatureCaptureListener, ITmsUpdateListener {
        @Override
        public void onTransactionUpdateListener(Parameters parameters) {
            System.out.println("Transaction updated " + parameters.getValue("TRANSACTION_UPDATE"));
            quickReportValue(ELAVON.getAction(), "transaction_update_listener", parameters.toString());

        }

        /**
         * An ERRORS value marks a failure. The failure callback carries the pad, the device id,
         * the error text and the escaped raw response. Otherwise the payment handler gets the same
         * seven arguments as the confirm path, tagged "auth", for the order stored by the latest
         * charge.
         */
        @Override
        public void onTransactionFinishedListener(Parameters parameters) {
            String escapedResponse = StringEscapeUtils.escapeEcmaScript(new Gson().toJson(parameters));
            CustomDTXActionInterface dtxCurrentAction =
                    DynatraceWrapper.getInstance().getAction(ELAVON.getAction());
            System.out.println("onTransactionFinishedListener error" + parameters.getValue("ERRORS"));

            if (parameters.getValue("ERRORS") != null) {
                var terminalDetails = getTerminalDetails();
                dtxCurrentAction.reportError("transaction_finished_listener", null);
                String callback = paymentErrorHandler + "(\"" + escapeJs(orderUUID) + "\",\"" + escapeJs("TID: " + terminalDetails.pinPadName +
                        ", deviceId: " + deviceId + ", action: onTransactionFinishedListener, " + parameters.getValue("ERRORS")) +
                        ", " + escapedResponse + "\")";
                javaScriptRunner.evaluateJavascript(callback, false, "PAYMENT FAILED");
            } else {
                TransactionData transactionData = parseTransactionData(parameters);

                dtxCurrentAction.reportValue("transaction_finished_listener", escapedResponse)
                        .reportValue("transaction_type", "auth");

                String callback =
                        paymentSuccessHandler + "(\"" + escapeJs(orderUUID) + "\",\"" + escapeJs(transactionData.getReference()) + "\",\"" +
                                escapeJs(transactionData.getLast4()) + "\",\"" + escapeJs(transactionData.getScheme()) + "\", \"" + transactionData.getCustomerTicket() + "\", " +
                                "\"" + transactionData.getMerchantTicket() + "\", " +
                                "\"" + transactionData.getEscapedResponse() + "\", \"auth\")";

                javaScriptRunner.evaluateJavascript(callback, true, "PAYMENT SUCCESS");
            }
            dtxCurrentAction.leaveAction();
        }


        /**
         * Does not verify the signature; it ends the transaction, and only a "False" RESULT from
         * the terminate call is logged and reported.
         */
        @Override
        public void onSignatureVerification(Parameters parameters) {
            System.out.print("Signature Check Required");
            quickReportValue(ELAVON.getAction(), "signature_verification", parameters.getValue("RESULT"));
            ChipDnaMobile chipDna = ChipDnaMobile.getInstance();
            Parameters emptyParams = new Parameters();
            Parameters terminateRes = chipDna.terminateTransaction(emptyParams);
            if (terminateRes.containsKey("RESULT") && terminateRes.getValue("RESULT").equals(FALSE)) {
                System.out.println("Error: " + terminateRes.getValue("ERRORS"));
                quickReportValue(ELAVON.getAction(), "signature_verification_failed", terminateRes.getValue("ERRORS"));
            }
        }

        /**
         * Only reports the referral; no answer is sent to the library from here.
         */
        @Override
        public void onVoiceReferral(Parameters parameters) {
            System.out.print("Voice Referral Check Required");
            quickReportValue(ELAVON.getAction(), "voice_referral", parameters.getValue("ERRORS"));
        }

        @Override
        public void onPartialApproval(Parameters parameters) {
        }

        /**
         * Only reports the request to monitoring.
         */
        @Override
        public void onForceAcceptance(Parameters parameters) {
            quickReportValue(ELAVON.getAction(), "force_acceptance", parameters.toString());
        }

        @Override
        public void onVerifyId(Parameters parameters) {
            quickReportValue(ELAVON.getAction(), "verify_id", parameters.toString());
        }

        @Override
        public void onDeferredAuthorizationListener(Parameters parameters) {
            quickReportValue(ELAVON.getAction(), "deferred_authorization_listener", parameters.toString());
            
        }

        /**
         * Deserialises the offered applications only as a validity check; the parsed list is not
         * used, and only the raw parameters are reported.
         */
        @Override
        public void onApplicationSelection(Parameters parameters) {
            System.out.print("onApplicationSelection" + parameters);
            var dtxCurrentAction = DynatraceWrapper.getInstance().getAction(ELAVON.getAction());
            try {
                String value = parameters.getValue("AVAILABLE_APPLICATIONS");
                ChipDnaMobileSerializer.deserializeAvailableApplications(value);
                dtxCurrentAction.reportValue("application_selection", parameters.toString());
            } catch (XmlPullParserException | IOException e) {
                dtxCurrentAction.reportError("onApplicationSelection", e).leaveAction();
                e.printStackTrace();
            }
            dtxCurrentAction.leaveAction();
        }

        /**
         * Shows the notification text in a dialog on the stored activity; OK only dismisses it.
         */
        @Override
        public void onUserNotification(Parameters parameters) {
            System.out.print("onUserNotification" + parameters);
            quickReportValue(ELAVON.getAction(), "user_notification", parameters.toString());
            new AlertDialog.Builder(activity)
                    .setTitle("User Notification")
                    .setMessage(parameters.getValue("USER_NOTIFICATION"))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create()
                    .show();
        }

        /**
         * Ends the transaction instead of capturing a signature, then reports the request.
         */
        @Override
        public void onSignatureCapture(Parameters parameters) {
            System.out.println("onSignatureCapture " + parameters.getValue("ERRORS"));
            ChipDnaMobile chipDna = ChipDnaMobile.getInstance();
            Parameters emptyParams = new Parameters();
            chipDna.terminateTransaction(emptyParams);
            quickReportValue(ELAVON.getAction(), "signature_capture", parameters.toString());
        }

        /**
         * A "False" RESULT calls the action error handler with the errors. Any other result passes
         * the whole escaped response to JSON.parse in the success handler. Both paths clear
         * tmsUpdateInProgress so that charge can run again.
         */
        @Override
        public void onTmsUpdate(Parameters parameters) {
            System.out.println("onTmsUpdate" + parameters.containsKey("RESULT"));
            String escapedResponse = StringEscapeUtils.escapeEcmaScript(new Gson().toJson(parameters));
            System.out.println("Elavon TMS update triggered: " + escapedResponse);

            if (parameters.containsKey("RESULT") && parameters.getValue("RESULT").equals(FALSE)) {

                quickReportError(ELAVON.getAction(), "tms_update" + escapedResponse, null);
                String callback =
                        actionErrorHandler + "(\"Error while updating soft: " + escapeJs(parameters.getValue("ERRORS") + ", " + parameters.getValue("ERROR_DESCRIPTION")) + "\")";
                javaScriptRunner.evaluateJavascript(callback, false, "ACTION FAILED");

            } else {
                quickReportEvent(ELAVON.getAction(), "tms_update " + escapedResponse);
                String callback = actionSuccessHandler + "(JSON.parse(\"" + escapedResponse + "\"))";

                javaScriptRunner.evaluateJavascript(callback, true, "ACTION SUCCESS");
            }
            tmsUpdateInProgress = false;
        }
    }

    /**
     * Runtime Bluetooth permissions exist only from Android 12 (API 31). Below that, the method
     * returns true; from API 31 on, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted.
     */
    private boolean isBluetoothPermissionGranted() {
        // Runtime Bluetooth permissions are only required from Android 12 (API 31)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Bluetooth doesn't require any special runtime permissions on older versions
            return true;
        }

        // Check if BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions are granted
        boolean bluetoothConnect = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        boolean bluetoothScan = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;

        // Return true if both permissions are granted, false otherwise
        return bluetoothConnect && bluetoothScan;
    }

    /**
     * The library returns booleans as the strings "True" and "False", so results are compared
     * against these strings.
     */
    private final static String FALSE = "False";
    private final static String TRUE = "True";
    /**
     * Status names as returned by the device-status parser and stored in deviceUpdateStatus;
     * charge compares against these two.
     */
    private final static String DEVICE_STATUS_DISCONNECTED = "DeviceStatusDisconnected";
    private final static String DEVICE_STATUS_CONNECTED_UNCONFIGURED = "DeviceStatusConnectedUnconfigured";
    /**
     * Error code from startTransaction that makes doAuthoriseTransaction try to reconnect the pad.
     */
    private final static String EMV_ERROR_PIN_PAD_NOT_CONNECTED = "PinPadNotConnected";
}
