/*
 * Runs card sales on a USB IDTech PIN pad through one shared instance: initialize checks the
 * password against a stored SHA-256 hash and unlocks the other calls, and setProperties stores the
 * settings they read. Searching, connecting and TMS updates run one at a time on a single worker
 * thread, while startTransaction checks and starts a sale on the caller's thread. Connects, sales,
 * TMS updates and property changes start only when ChipDnaMobileStatusStore reports Idle, and each
 * returns the status to Idle. Engine callbacks update the volatile current sale, and every sale
 * stays in a map by USER_REFERENCE so that settle can confirm or void it, queueing the request
 * offline when the gateway is unreachable.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Xml;

import com.tellalix.ICCTag;
import com.tellalix.RequestType;
import com.tellalix.internal.XMLWriter;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The ChipDNA Mobile API: one instance a process, unlocked by initialize with the SDK password.
 * It finds and connects the USB PIN pad (IdTechPinPad, the SDK's IDTech engine), runs a sale on it
 * with the gateway's online authorisation, and confirms, voids or reports the transactions it
 * holds by USER_REFERENCE.
 * Every call answers with Parameters: RESULT "True", or "False" with ERRORS (an error name) and
 * ERROR_DESCRIPTION. Events go to the registered listeners on a background thread.
 */
public class ChipDnaMobile {
    /**
     * These are the RESULT values. Caller flags are compared with equalsIgnoreCase, so "true" is
     * also accepted for SEARCH_PIN_PADS_USB and FULL_TMS_UPDATE.
     */
    private static final String TRUE = "True";
    private static final String FALSE = "False";
    /**
     * usbPinPads uses this USB vendor ID to pick the IDTech readers out of all attached devices; a
     * device from any other vendor is neither listed nor connectable.
     */
    private static final int IDTECH_VENDOR_ID = 0x0ACD;
    /**
     * The number of wrong passwords allowed before initialize refuses every attempt. The count is
     * kept in SharedPreferences and goes back to this value on success.
     */
    private static final int MAX_PASSWORD_ATTEMPTS = 5;
    /** The offline queue is sent every 30 s, backing off to 10 min while the gateway is unreachable. */
    private static final int OFFLINE_QUEUE_DELAY_S = 30;
    /**
     * The base delay, this maximum and the jitter are passed in that order, all in seconds, to the
     * OfflineQueueProcessor constructor.
     */
    private static final int OFFLINE_QUEUE_MAX_DELAY_S = 600;
    private static final int OFFLINE_QUEUE_JITTER_S = 10;
    /** How long connecting, reading the PIN pad's information and configuring it may each take. */
    private static final int PIN_PAD_STEP_TIMEOUT_S = 30;
    /**
     * setProperties copies only these keys and ignores any other key in its Parameters. A
     * GATEWAY_URL set here takes precedence over the ENVIRONMENT lookup in gatewayUrl.
     */
    private static final String[] PROPERTY_KEYS = {"API_KEY", "ENVIRONMENT", "APPLICATION_IDENTIFIER",
            "PIN_PAD_NAME", "PIN_PAD_CONNECTION_TYPE", "GATEWAY_URL"};

    /**
     * An eager singleton: the constructor sets the status to Uninitialized when the class loads,
     * before initialize can run.
     */
    private static final ChipDnaMobile instance = new ChipDnaMobile();

    /**
     * The application context, set by initialize. usbPinPads, gatewayUrl and connectPinPad depend
     * on it, so they need a successful initialize first.
     */
    private Context context;
    /**
     * Only a successful initialize sets this, and it is never cleared. Most public calls answer
     * NotInitialised while it is false.
     */
    private boolean initialized;
    private final Parameters properties = new Parameters();
    /**
     * One thread, so the PIN pad searches, connects and TMS updates queued by the public calls run
     * one at a time in submission order, and the listener calls made from these jobs come from
     * this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * connectPinPad creates this for the named device, and setProperties drops it when another
     * PIN_PAD_NAME is chosen. startTransaction and requestTmsUpdate copy it to a local before use.
     */
    private IdTechPinPad pinPad;
    /** The outcomes of the PIN pad steps connectPinPad waits for: {success, error or null}. */
    private final BlockingQueue<Object[]> pinPadSteps = new LinkedBlockingQueue<>();
    /**
     * Created only on the first successful initialize, so repeated initialize calls do not make a
     * second processor.
     */
    private OfflineQueueProcessor offlineQueue;
    /**
     * The sale in progress, or null. beginSale sets it and finish clears it; PIN pad callbacks
     * read it without taking the instance lock.
     */
    private volatile Transaction current;
    /**
     * Holds every sale started in this process, keyed by USER_REFERENCE. No shown code removes an
     * entry, so each reference can be used once per process and settle can find any earlier sale.
     */
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();

    /**
     * Copy-on-write lists let listeners be added while events are delivered from other threads,
     * and iteration does not fail when that happens.
     */
    private final List<IAvailablePinPadsListener> availablePinPadsListeners = new CopyOnWriteArrayList<>();
    private final List<IConnectAndConfigureFinishedListener> connectAndConfigureFinishedListeners = new CopyOnWriteArrayList<>();
    private final List<IConfigurationUpdateListener> configurationUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<IDeviceUpdateListener> deviceUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<ICardDetailsListener> cardDetailsListeners = new CopyOnWriteArrayList<>();
    private final List<ITransactionUpdateListener> transactionUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<ITransactionFinishedListener> transactionFinishedListeners = new CopyOnWriteArrayList<>();
    private final List<IDeferredAuthorizationListener> deferredAuthorizationListeners = new CopyOnWriteArrayList<>();
    private final List<ISignatureVerificationListener> signatureVerificationListeners = new CopyOnWriteArrayList<>();
    private final List<IVoiceReferralListener> voiceReferralListeners = new CopyOnWriteArrayList<>();
    private final List<IPartialApprovalListener> partialApprovalListeners = new CopyOnWriteArrayList<>();
    private final List<IForceAcceptanceListener> forceAcceptanceListeners = new CopyOnWriteArrayList<>();
    private final List<IVerifyIdListener> verifyIdListeners = new CopyOnWriteArrayList<>();
    private final List<IApplicationSelectionListener> applicationSelectionListeners = new CopyOnWriteArrayList<>();
    private final List<IUserNotificationListener> userNotificationListeners = new CopyOnWriteArrayList<>();
    private final List<ISignatureCaptureListener> signatureCaptureListeners = new CopyOnWriteArrayList<>();
    private final List<ITmsUpdateListener> tmsUpdateListeners = new CopyOnWriteArrayList<>();

    /** A sale: in progress, then Authorised (awaiting confirmation), Confirmed, Voided, Declined or Terminated. */
    private static class Transaction {
        final String userReference;
        /**
         * Minor units; beginSale accepts only positive values.
         */
        final long amount;
        final String currency;
        /**
         * Reported as TRANSACTION_RESULT. finish and settle move it through the string states
         * named above.
         */
        String state = "InProgress";
        /**
         * Set by onCardDetails or by the online authorisation. describe adds MASKED_PAN and
         * CARD_SCHEME_ID only once this is set.
         */
        String maskedPan;
        String scheme;
        /**
         * The gateway reference of the sale. Once it is set, buildRequest sends it instead of the
         * card data, and this is how confirm and void refer to the sale.
         */
        String transactionId;
        String authCode;
        /**
         * Reported as ERRORS. Any non-null value makes finish report Declined or Terminated, even
         * when the engine approved.
         */
        String error;
        String errorDescription;
        /** Open until the PIN pad prompts for the card or the sale ends. */
        final CountDownLatch started = new CountDownLatch(1);

        Transaction(String userReference, long amount, String currency) {
            this.userReference = userReference;
            this.amount = amount;
            this.currency = currency;
        }
    }

    private ChipDnaMobile() {
        ChipDnaMobileStatusStore.setStatus(ChipDnaMobileStatusEnum.Uninitialized);
    }

    public static ChipDnaMobile getInstance() {
        return instance;
    }

    public static String getSoftwareVersion() {
        return "1.0";
    }

    public static String getSoftwareVersionName() {
        return "ChipDNA Mobile";
    }

    /**
     * Unlocks the SDK with PASSWORD. The first password given becomes the SDK's password; each
     * wrong one costs an attempt (REMAINING_ATTEMPTS), and with none left the SDK stays locked.
     */
    public static Parameters initialize(Context context, Parameters parameters) {
        // Takes the same monitor as the synchronized instance methods, so initialize cannot
        // interleave with setProperties, getStatus or the locked sections of the sale start and
        // the worker jobs.
        synchronized (instance) {
            SharedPreferences prefs = context.getSharedPreferences("chipdnamobile", Context.MODE_PRIVATE);
            // On a first run no count is stored, so it starts with all five attempts.
            int attempts = prefs.getInt("attempts_left", MAX_PASSWORD_ATTEMPTS);
            String password = parameters.getValue("PASSWORD");
            // A missing or empty password is refused before the count is checked, and it costs no
            // attempt.
            if (password == null || password.isEmpty()) {
                return error("PasswordMissing", "PASSWORD is required");
            }
            // Once the count reaches zero, every call is refused, even with the right password,
            // because this check comes before the hash comparison.
            if (attempts <= 0) {
                Parameters result = error("PasswordAttemptsExceeded", "No password attempts left");
                result.add("REMAINING_ATTEMPTS", 0);
                return result;
            }
            // On the first run this is null, so the comparison below is skipped and the hash of
            // the given password is stored; any first password becomes the SDK's.
            String stored = prefs.getString("password", null);
            String hash = sha256(password);
            if (stored != null && !stored.equals(hash)) {
                // commit writes synchronously, so the reduced count is stored before the error
                // returns. For example, starting from five, the third wrong password leaves 2.
                prefs.edit().putInt("attempts_left", attempts - 1).commit();
                Parameters result = error("InvalidPassword", "The password is not the SDK password");
                result.add("REMAINING_ATTEMPTS", attempts - 1);
                return result;
            }
            // A matching password, or the first one, is stored as its hash and restores the full
            // count.
            prefs.edit().putString("password", hash).putInt("attempts_left", MAX_PASSWORD_ATTEMPTS).commit();
            instance.context = context.getApplicationContext();
            // This runs on every successful call, unlike the file log and the queue set up just
            // below.
            OfflineDatabase.init(instance.context);
            // Stops a second log tree from being planted and a second queue processor from being
            // made when initialize succeeds again.
            if (!instance.initialized) {
                plantFileLog(instance.context);
                instance.offlineQueue = new OfflineQueueProcessor(OFFLINE_QUEUE_DELAY_S, OFFLINE_QUEUE_MAX_DELAY_S, OFFLINE_QUEUE_JITTER_S);
            }
            instance.initialized = true;
            ChipDnaMobileStatusStore.setStatus(ChipDnaMobileStatusEnum.Idle);
            Parameters result = ok();
            // Success reports the constant five, which matches the count just stored.
            result.add("REMAINING_ATTEMPTS", MAX_PASSWORD_ATTEMPTS);
            return result;
        }
    }

    /** The SDK's log goes to files under the app's files dir as well. */
    private static void plantFileLog(Context context) {
        try {
            // Timber passes each log call to every planted tree, so this tree gets the SDK's log
            // as well as any tree the app planted.
            Timber.plant(new FileLogTree(new File(context.getFilesDir(), "chipdna/logs")));
        } catch (IOException e) {
            Timber.e(e, "No log files");
        }
    }

    public synchronized Parameters setProperties(Parameters parameters) {
        if (!initialized) {
            return notInitialised();
        }
        // Settings can change only from Idle, so they never change under a connect, a sale or a
        // TMS update.
        if (ChipDnaMobileStatusStore.getStatus() != ChipDnaMobileStatusEnum.Idle) {
            return error("AnotherOperationBeingProcessed", "ChipDNA is " + ChipDnaMobileStatusStore.describeStatus());
        }
        String pinPadName = parameters.getValue("PIN_PAD_NAME");
        // Only a different, non-null name drops the pad. Passing the same name, or none, keeps the
        // connection.
        if (pinPadName != null && !pinPadName.equals(properties.getValue("PIN_PAD_NAME")) && pinPad != null) {
            // Another PIN pad is chosen: the connected one is let go.
            pinPad.closeConnection();
            pinPad = null;
        }
        // Keys present in parameters overwrite the stored values and absent keys keep theirs, so
        // properties can be set a few at a time.
        for (String key : PROPERTY_KEYS) {
            if (parameters.containsKey(key)) {
                properties.add(key, parameters.getValue(key));
            }
        }
        // Resolving the URL now hands it to ChipDnaMobileProperties for the offline queue. A
        // missing URL is only logged, since ENVIRONMENT or GATEWAY_URL can be supplied by a later
        // call.
        try {
            gatewayUrl();
        } catch (IOException e) {
            Timber.i("No gateway URL yet: %s", e.getMessage());
        }
        return ok();
    }

    /**
     * Works without initialize. The PIN pad entries appear only once PIN_PAD_NAME has been set.
     */
    public synchronized Parameters getStatus(Parameters parameters) {
        Parameters status = new Parameters();
        status.add("CHIPDNA_STATUS", ChipDnaMobileStatusStore.describeStatus());
        String name = properties.getValue("PIN_PAD_NAME");
        if (name != null) {
            status.add("PIN_PAD_NAME", name);
            status.add("PIN_PAD_CONNECTION_TYPE", properties.getValue("PIN_PAD_CONNECTION_TYPE"));
            status.add("PAYMENT_DEVICE_STATUS", deviceStatus());
        }
        return status;
    }

    /**
     * Searches the PIN pads of the kinds asked for (SEARCH_PIN_PADS_USB; Bluetooth is not searched)
     * and reports them as AVAILABLE_PIN_PADS to the available-PIN-pads listeners.
     */
    public Parameters getAvailablePinPads(Parameters parameters) {
        if (!initialized) {
            return notInitialised();
        }
        // The search runs on the worker, and this call returns RESULT True at once; the listeners
        // later get either the list or an InternalError.
        worker.execute(() -> {
            HashMap<String, ArrayList<String>> found = new HashMap<>();
            // Only USB is searched. Without SEARCH_PIN_PADS_USB the map stays empty, and the
            // listeners get an empty map serialised.
            if (TRUE.equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_USB"))) {
                ArrayList<String> usb = new ArrayList<>();
                for (UsbDevice device : usbPinPads()) {
                    // connectPinPad matches names with the same nameOf, so a name a listener picks
                    // from this list connects to the same device.
                    usb.add(nameOf(device));
                }
                found.put("USB", usb);
            }
            Parameters event;
            try {
                event = ok();
                event.add("AVAILABLE_PIN_PADS", ChipDnaMobileSerializer.serializeAvailablePinPads(found));
            } catch (IOException e) {
                event = error("InternalError", e.getMessage());
            }
            for (IAvailablePinPadsListener listener : availablePinPadsListeners) {
                listener.onAvailablePinPads(event);
            }
        });
        return ok();
    }

    /**
     * Connects the PIN pad named by PIN_PAD_NAME and reports the outcome to the
     * connect-and-configure listeners (RESULT, ERRORS).
     */
    public Parameters connectAndConfigure(Parameters parameters) {
        if (!initialized) {
            return notInitialised();
        }
        // The lock is held for the whole connect, up to three waits of 30 s each (90 s), so other
        // synchronized calls such as setProperties and the sale checks in startTransaction block
        // meanwhile.
        worker.execute(() -> {
            Parameters result;
            synchronized (this) {
                if (ChipDnaMobileStatusStore.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                    result = error("AnotherOperationBeingProcessed", "ChipDNA is " + ChipDnaMobileStatusStore.describeStatus());
                } else {
                    // While the connect runs, getStatus reports it; Idle is restored before the
                    // listeners are told.
                    ChipDnaMobileStatusStore.setStatus(ChipDnaMobileStatusEnum.ConnectingToPinPad);
                    result = connectPinPad();
                    ChipDnaMobileStatusStore.setStatus(ChipDnaMobileStatusEnum.Idle);
                }
            }
            // Listeners are called outside the lock, so they can call back into the SDK without
            // waiting for it.
            for (IConnectAndConfigureFinishedListener listener : connectAndConfigureFinishedListeners) {
                listener.onConnectAndConfigureFinished(result);
            }
        });
        return ok();
    }

    /**
     * Connects the PIN pad through the IDTech engine, reads its information and, when the SDK
     * holds a TMS terminal configuration, loads it into the PIN pad; each step waits for the
     * engine's answer.
     */
    private Parameters connectPinPad() {
        String name = properties.getValue("PIN_PAD_NAME");
        // Only a USB connection is supported; any other PIN_PAD_CONNECTION_TYPE is reported as
        // PinPadNotConnected.
        if (name == null || !"USB".equalsIgnoreCase(properties.getValue("PIN_PAD_CONNECTION_TYPE"))) {
            return error("PinPadNotConnected", "No USB PIN pad is selected");
        }
        List<UsbDevice> devices = usbPinPads();
        // The engine identifies the device by its index i in the filtered IDTech list, not by its
        // name.
        for (int i = 0; i < devices.size(); i++) {
            if (name.equals(nameOf(devices.get(i)))) {
                // setProperties clears pinPad on a name change, so a pad reused here is for this
                // name, and its listener and online handler are wired only once.
                if (pinPad == null) {
                    pinPad = new IdTechPinPad(name, context, PinPad.ConnectionType.USB, i);
                    pinPad.listener = pinPadEvents;
                    pinPad.onlineHandler = gatewayAuthorisation;
                }
                // An already connected pad skips the connection, information and configuration
                // steps.
                if (pinPad.isConnected()) {
                    return ok();
                }
                try {
                    // Each of the three engine result callbacks adds one outcome. Clearing first
                    // keeps outcomes left from an earlier attempt or a TMS reconfiguration from
                    // being read as this connect's.
                    pinPadSteps.clear();
                    pinPad.connectUsb(i);
                    // Each step waits for its callback to add to pinPadSteps. A failure stops the
                    // chain, so a failed connect skips both information and configuration.
                    AbstractChipDnaMobileErrorCode failed = awaitPinPadStep();
                    if (failed == null) {
                        pinPad.startGetPinPadInformation();
                        failed = awaitPinPadStep();
                    }
                    // Configuration is loaded only when a TMS update has provided terminal
                    // configurations; with none, the pad connects unconfigured.
                    if (failed == null && !ChipDnaMobileProperties.getInstance().getTerminalConfiguration().getConfigs().isEmpty()) {
                        pinPad.configure();
                        failed = awaitPinPadStep();
                    }
                    // Returns the error string of the first failing step; a step that times out
                    // gives the TimeOut code's string.
                    return failed == null ? ok() : error(failed.getErrorString(), "The PIN pad " + name + " did not connect");
                } catch (PaymentDeviceException e) {
                    return error(e.getErrorCode().getErrorString(), e.getMessage());
                } catch (ConfigurationException e) {
                    return error(e.getErrorCode().getErrorString(), e.getMessage());
                }
            }
        }
        // Reached when no attached IDTech device has the selected name.
        return error("PinPadNotConnected", "The PIN pad " + name + " is not attached");
    }

    /**
     * Outcomes are taken in arrival order, not matched to the step that was started.
     */
    private AbstractChipDnaMobileErrorCode awaitPinPadStep() {
        try {
            Object[] step = pinPadSteps.poll(PIN_PAD_STEP_TIMEOUT_S, TimeUnit.SECONDS);
            if (step == null) {
                // No callback within 30 s counts as TimeOut.
                return PaymentDeviceErrorCode.TimeOut;
            }
            // Reads an outcome as {success, error}: success gives null, a failure without a code
            // gives General. For example, {false, null} returns General and {true, anything}
            // returns null.
            return (Boolean) step[0] ? null : step[1] != null ? (AbstractChipDnaMobileErrorCode) step[1] : PaymentDeviceErrorCode.General;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so code further up the thread still sees the interrupt.
            Thread.currentThread().interrupt();
            return PaymentDeviceErrorCode.General;
        }
    }

    /**
     * Starts a SALE of AMOUNT (minor units) in CURRENCY under a new USER_REFERENCE. The card is
     * read on the PIN pad and authorised online; the transaction-finished listeners get the
     * outcome, and an approved sale then waits for confirmTransaction or voidTransaction. Returns
     * once the PIN pad prompts for the card (or the sale has ended).
     */
    public Parameters startTransaction(Parameters parameters) {
        Transaction transaction;
        try {
            // A local copy, because setProperties can set pinPad to null from another thread.
            IdTechPinPad pad = pinPad;
            // Waits up to 30 000 ms for the engine to be Idle. This happens outside the lock, so
            // engine callbacks can still take the lock meanwhile.
            if (pad != null && ChipDnaMobileStatusStore.getStatus() == ChipDnaMobileStatusEnum.Idle) {
                // The PIN pad reports a sale's end before it is back to idle.
                pad.stateManager.awaitState(IdTechStateManager.State.Idle, PIN_PAD_STEP_TIMEOUT_S * 1000L);
            }
            // The checks and the start happen under the instance lock, so two callers cannot both
            // pass the Idle check and start two sales.
            synchronized (this) {
                Parameters refused = beginSale(parameters);
                if (refused != null) {
                    return refused;
                }
                // beginSale returned null, so this reference was just added to the map.
                transaction = transactions.get(parameters.getValue("USER_REFERENCE"));
            }
            // The wait ends when CardEntryPrompted arrives, when finish counts the latch down, or
            // after 30 s. The timeout is ignored, and the outcome reaches the finished listeners
            // later.
            transaction.started.await(PIN_PAD_STEP_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Also reached after an interrupted wait; the sale keeps running on the PIN pad.
        return ok();
    }

    /** Checks the sale and starts it on the PIN pad; null when started, else the error. */
    private Parameters beginSale(Parameters parameters) {
        if (!initialized) {
            return notInitialised();
        }
        if (ChipDnaMobileStatusStore.getStatus() != ChipDnaMobileStatusEnum.Idle) {
            return error("AnotherOperationBeingProcessed", "ChipDNA is " + ChipDnaMobileStatusStore.describeStatus());
        }
        if (pinPad == null || !pinPad.isConnected()) {
            return error("PinPadNotConnected", "Connect the PIN pad first");
        }
        // parseAmount gives -1 for null or non-numeric input, so a missing AMOUNT or "10.50" is
        // refused here as InvalidAmount.
        long amount = parseAmount(parameters.getValue("AMOUNT"));
        if (amount <= 0) {
            return error("InvalidAmount", "AMOUNT must be a positive number of minor units");
        }
        String userReference = parameters.getValue("USER_REFERENCE");
        if (userReference == null || userReference.isEmpty()) {
            return error("UserReferenceMissing", "USER_REFERENCE is required");
        }
        // A reference already used is refused, even one from a declined or voided sale, because
        // the map keeps every sale.
        if (transactions.containsKey(userReference)) {
            return error("DuplicateUserReference", "USER_REFERENCE " + userReference + " is already used");
        }
        String currency = parameters.getValue("CURRENCY");
        // Only the length is checked: "GBP" passes and "GB" fails, and the code is not checked
        // against a list.
        if (currency == null || currency.length() != 3) {
            return error("InvalidCurrency", "CURRENCY must be a 3-letter code");
        }
        String type = parameters.getValue("TRANSACTION_TYPE");
        // A missing TRANSACTION_TYPE counts as SALE.
        if (type != null && !"SALE".equalsIgnoreCase(type)) {
            return error("UnsupportedTransactionType", type);
        }
        Transaction transaction = new Transaction(userReference, amount, currency);
        // The sale is registered before the engine starts, so callbacks and
        // getTransactionInformation can find it at once.
        transactions.put(userReference, transaction);
        current = transaction;
        // The status leaves Idle here under the lock, and finish restores it.
        ChipDnaMobileStatusStore.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
        ChipDnaMobileProperties.getInstance().setCurrency(new Currency(currency));
        // The engine gets the amount in minor units as a string, so 1050 goes as "1050".
        pinPad.startTransaction(TransactionTypeEnum.SALE, String.valueOf(amount), userReference);
        return null;
    }

    /** Settles an approved sale (optionally for a smaller AMOUNT). */
    public Parameters confirmTransaction(Parameters parameters) {
        return settle(RequestType.Conf, parameters);
    }

    /** Cancels an approved sale that is not yet confirmed. */
    public Parameters voidTransaction(Parameters parameters) {
        return settle(RequestType.Void, parameters);
    }

    /** A settlement the gateway cannot be reached for goes to the offline queue, which sends it later. */
    private Parameters settle(RequestType type, Parameters parameters) {
        if (!initialized) {
            return notInitialised();
        }
        // ConcurrentHashMap rejects null keys, so String.valueOf turns a missing reference into
        // the text "null", which finds nothing.
        Transaction transaction = transactions.get(String.valueOf(parameters.getValue("USER_REFERENCE")));
        if (transaction == null) {
            return error("TransactionNotFound", "No transaction with USER_REFERENCE " + parameters.getValue("USER_REFERENCE"));
        }
        // Locking the sale rather than the instance keeps a confirm and a void of the same sale
        // apart while other calls continue. The gateway call happens inside this lock.
        synchronized (transaction) {
            // Only an Authorised sale can be settled, so a second confirm, or a void after a
            // confirm, is refused.
            if (!"Authorised".equals(transaction.state)) {
                return error("InvalidTransactionState", "The transaction is " + transaction.state);
            }
            // AMOUNT is optional; without it, the full authorised amount is used. Only
            // confirmations are range-checked: with 1050 authorised, a confirm of 800 passes,
            // while 0 or 1100 fails.
            long amount = parameters.containsKey("AMOUNT") ? parseAmount(parameters.getValue("AMOUNT")) : transaction.amount;
            if (type == RequestType.Conf && (amount <= 0 || amount > transaction.amount)) {
                return error("InvalidAmount", "Up to " + transaction.amount + " can be confirmed");
            }
            Map<String, String> response;
            try {
                // An IOException means the gateway was not reached. The request then goes to the
                // offline queue, and the call still reports success.
                response = postToGateway(type, transaction, amount);
            } catch (IOException e) {
                if (!queueOffline(type, transaction, amount)) {
                    return error("GatewayCommunicationError", e.getMessage());
                }
                // A null response marks the queued case, which skips the approval check below.
                response = null;
            }
            // Result is compared case-insensitively. Any other answer leaves the state Authorised,
            // so the call can be repeated.
            if (response != null && !"Approved".equalsIgnoreCase(response.get("Result"))) {
                return error("GatewayDeclined", response.get("Message"));
            }
            // The state changes even when the request was only queued, so the sale cannot be
            // settled twice.
            transaction.state = type == RequestType.Conf ? "Confirmed" : "Voided";
            Parameters result = describe(transaction);
            result.add("RESULT", TRUE);
            return result;
        }
    }

    /** Stores the request in the offline queue, registered under the transaction's USER_REFERENCE. */
    private boolean queueOffline(RequestType type, Transaction transaction, long amount) {
        // One timestamp serves as the created, request and transaction dates.
        String now = OfflineUtils.formatDate(new Date());
        OfflineQueueEntry request = new OfflineQueueEntry();
        request.setCreatedDate(now);
        request.setRequestDate(now);
        request.setState(OfflineQueueEntry.OfflineRequestState.Pending);
        request.setRequestType(type == RequestType.Conf ? OfflineRequest.OfflineRequestType.Conf : OfflineRequest.OfflineRequestType.Void);
        request.setTerminalKey(properties.getValue("API_KEY"));
        request.setUserReference(transaction.userReference);
        // The register entry holds the amount, the card and the gateway details that go with the
        // queued request.
        TransactionRegisterEntry entry = new TransactionRegisterEntry();
        entry.setUserReference(transaction.userReference);
        entry.setAmount(String.valueOf(amount));
        entry.setCurrency(transaction.currency);
        entry.setTransactionDate(now);
        entry.getTransactionDetails().setReference(transaction.transactionId);
        entry.getTransactionDetails().setAuthCode(transaction.authCode);
        entry.getTransactionDetails().setMaskedPan(transaction.maskedPan);
        entry.getTransactionDetails().setCardScheme(transaction.scheme);
        entry.setQueueEntry(request);
        try {
            // The request is built before storing. If building or the database update fails, the
            // caller reports GatewayCommunicationError.
            request.setRequestData(buildRequest(type, transaction, amount, false));
            OfflineDatabase.getInstance().updateTransactionEntry(entry);
            return true;
        } catch (IOException | ChipDnaMobileException e) {
            Timber.w(e, "Request not queued [user ref = %s]", transaction.userReference);
            return false;
        }
    }

    /** Ends the sale in progress; its finished listeners get ERRORS TransactionTerminated. */
    public Parameters terminateTransaction(Parameters parameters) {
        // Marks the sale before the engine is asked, so that finish, when the engine reports the
        // end, records Terminated rather than Declined.
        synchronized (this) {
            if (current == null) {
                return error("NoTransactionInProgress", "There is no transaction to terminate");
            }
            current.error = "TransactionTerminated";
        }
        try {
            // The engine is asked outside the lock, and the sale ends later through
            // onTransactionFinished.
            pinPad.requestTerminateTransaction();
            return ok();
        } catch (PaymentDeviceException e) {
            // On refusal the mark is undone, so a later normal end is not reported as terminated.
            synchronized (this) {
                if (current != null) {
                    current.error = null;
                }
            }
            return error(e.getErrorCode().getErrorString(), "The transaction cannot be terminated now");
        }
    }

    /**
     * Works without initialize and for any earlier sale, declined ones included, and returns the
     * sale's current fields.
     */
    public Parameters getTransactionInformation(Parameters parameters) {
        Transaction transaction = transactions.get(String.valueOf(parameters.getValue("USER_REFERENCE")));
        if (transaction == null) {
            return error("TransactionNotFound", "No transaction with USER_REFERENCE " + parameters.getValue("USER_REFERENCE"));
        }
        Parameters result = describe(transaction);
        result.add("RESULT", TRUE);
        return result;
    }

    /** Asks the terminal management server for an update (FULL_TMS_UPDATE); the TMS-update listeners get the outcome. */
    public Parameters requestTmsUpdate(Parameters parameters) {
        if (!initialized) {
            return notInitialised();
        }
        worker.execute(() -> {
            boolean busy;
            // The busy check and the status change are one locked step, so a sale started from
            // another thread cannot take Idle in between.
            synchronized (this) {
                busy = ChipDnaMobileStatusStore.getStatus() != ChipDnaMobileStatusEnum.Idle;
                if (!busy) {
                    ChipDnaMobileStatusStore.setStatus(ChipDnaMobileStatusEnum.UpdatingFromTMS);
                }
            }
            if (busy) {
                Parameters refused = error("AnotherOperationBeingProcessed", "ChipDNA is " + ChipDnaMobileStatusStore.describeStatus());
                for (ITmsUpdateListener listener : tmsUpdateListeners) {
                    listener.onTmsUpdate(refused);
                }
                return;
            }
            Parameters result;
            boolean configured = false;
            try {
                // send returns the raw body, because the terminal configuration is loaded from the
                // body and not from the parsed map.
                String body = RequestHandler.send(gatewayUrl(), null, properties.getValue("API_KEY"), buildRequest(
                        RequestType.TmsUpdate, null, 0, TRUE.equalsIgnoreCase(parameters.getValue("FULL_TMS_UPDATE"))));
                Map<String, String> response = RequestHandler.parse(body);
                if ("Approved".equalsIgnoreCase(response.get("Result"))) {
                    // An approved answer without a TerminalConfiguration element succeeds without
                    // loading anything, and the pad is not reconfigured.
                    if (body.contains("<TerminalConfiguration")) {
                        ChipDnaMobileProperties.getInstance().loadTerminalConfiguration(body);
                        configured = true;
                    }
                    result = ok();
                } else {
                    result = error("TmsUpdateFailed", response.get("Message"));
                }
            } catch (IOException e) {
                result = error("GatewayCommunicationError", e.getMessage());
            } catch (XmlPullParserException | RuntimeException e) {
                result = error("TmsUpdateFailed", "Unreadable terminal configuration: " + e.getMessage());
            }
            // Idle is restored before the pad is configured, so the reconfiguration runs outside
            // the UpdatingFromTMS status.
            ChipDnaMobileStatusStore.setStatus(ChipDnaMobileStatusEnum.Idle);
            IdTechPinPad pad = pinPad;
            if (configured && pad != null && pad.isConnected()) {
                // The connected PIN pad takes the new configuration; the configuration-update
                // listeners get the outcome.
                try {
                    // Its outcome arrives through onConfigurationResult, which also adds to
                    // pinPadSteps; connectPinPad clears that queue before its next connect.
                    pad.configure();
                } catch (ConfigurationException e) {
                    Timber.w(e, "PIN pad not configured");
                }
            }
            // The TMS listeners get the result of the update, not the outcome of the pad's
            // configuration.
            for (ITmsUpdateListener listener : tmsUpdateListeners) {
                listener.onTmsUpdate(result);
            }
        });
        return ok();
    }

    /** The PIN pad engine's events, turned into the listeners' Parameters. */
    private final PinPad.Listener pinPadEvents = new PinPad.Listener() {
        @Override
        public void onConnectionResult(boolean success, AbstractChipDnaMobileErrorCode error) {
            // Feeds the wait in connectPinPad and also tells the device listeners the new
            // connection state.
            pinPadSteps.add(new Object[]{success, error});
            deviceUpdate();
        }

        @Override
        public void onConfigurationResult(boolean success, AbstractChipDnaMobileErrorCode error) {
            // Configuration outcomes, including those after a TMS update, go both to the step
            // queue and to the configuration listeners.
            pinPadSteps.add(new Object[]{success, error});
            Parameters event = success ? ok() : error(error == null ? "ConfigurationFailed" : error.getErrorString(), "The PIN pad was not configured");
            for (IConfigurationUpdateListener listener : configurationUpdateListeners) {
                listener.onConfigurationUpdateListener(event);
            }
        }

        @Override
        public void onPinPadInfoResult(boolean success, AbstractChipDnaMobileErrorCode error) {
            // Only feeds the wait in connectPinPad; no listener is told.
            pinPadSteps.add(new Object[]{success, error});
        }

        @Override
        public void onConnectionClosed() {
            deviceUpdate();
        }

        @Override
        public void onTransactionUpdate(TransactionUpdate update) {
            // Reads current once, because finish can clear it on another thread.
            Transaction transaction = current;
            // The card prompt releases the wait in startTransaction, and every update is still
            // passed on by its name.
            if (transaction != null && update == TransactionUpdate.CardEntryPrompted) {
                transaction.started.countDown();
            }
            transactionUpdate(update.name());
        }

        @Override
        public void onUserNotification(UserNotification notification) {
            Parameters event = new Parameters();
            event.add("USER_NOTIFICATION", notification.name());
            for (IUserNotificationListener listener : userNotificationListeners) {
                listener.onUserNotification(event);
            }
        }

        @Override
        public void onCardDetails(String maskedPan, String track2, String expiryDate, boolean success, Set<AbstractChipDnaMobileErrorCode> errors) {
            Transaction transaction = current;
            // A failed read, or one with no sale in progress, sends no event.
            if (transaction == null || !success) {
                return;
            }
            transaction.maskedPan = maskedPan;
            // schemeOf looks only at the first digit: "4..." gives VISA, and "2..." or "5..."
            // gives MASTERCARD.
            transaction.scheme = schemeOf(maskedPan);
            Parameters card = new Parameters();
            card.add("MASKED_PAN", transaction.maskedPan);
            card.add("CARD_SCHEME_ID", transaction.scheme);
            for (ICardDetailsListener listener : cardDetailsListeners) {
                listener.onCardDetails(card);
            }
        }

        @Override
        public void onTransactionFinished(TransactionRecord record, TransactionDetails details, Set<AbstractChipDnaMobileErrorCode> errors) {
            Transaction transaction = current;
            if (transaction == null) {
                return;
            }
            // A partial approval counts as approved here; a null record counts as not approved.
            boolean approved = record != null && (record.result == TransactionResultEnum.Approved
                    || record.result == TransactionResultEnum.PartialApproval);
            // An error already set by the authorisation or by terminateTransaction is kept;
            // otherwise the first error the engine's set yields becomes ERRORS.
            if (!approved && transaction.error == null && !errors.isEmpty()) {
                transaction.error = errors.iterator().next().getErrorString();
            }
            finish(transaction, approved);
        }

        @Override
        public boolean onDeferredAuthorisationRequested(PinPad pinPad) {
            // Deferred authorisation, forced acceptance, signature verification and partial
            // approval each notify their listeners and then return false, whatever the listeners
            // do.
            notifyTransactionListeners(deferredAuthorizationListeners, IDeferredAuthorizationListener::onDeferredAuthorizationListener);
            return false;
        }

        @Override
        public boolean onForcedAcceptanceRequested(PinPad pinPad) {
            notifyTransactionListeners(forceAcceptanceListeners, IForceAcceptanceListener::onForceAcceptance);
            return false;
        }

        /** Waits while a listener is there to answer, for example by terminating the sale. */
        @Override
        public boolean onSignatureCaptureRequested(PinPad pinPad, DetailsConverter details) {
            notifyTransactionListeners(signatureCaptureListeners, ISignatureCaptureListener::onSignatureCapture);
            // Returns true only when at least one signature capture listener is registered.
            return !signatureCaptureListeners.isEmpty();
        }

        @Override
        public boolean onSignatureVerificationRequested(PinPad pinPad, boolean required, String option, DetailsConverter details) {
            notifyTransactionListeners(signatureVerificationListeners, ISignatureVerificationListener::onSignatureVerification);
            return false;
        }

        @Override
        public boolean onPartialApprovalRequested(PinPad pinPad, String authorisedAmount) {
            notifyTransactionListeners(partialApprovalListeners, IPartialApprovalListener::onPartialApproval);
            return false;
        }

        @Override
        public boolean onApplicationSelectionRequested(PinPad pinPad, List<Application> applications) {
            Parameters event = new Parameters();
            List<String> names = new ArrayList<>();
            // Names go out in the engine's list order; the priorities are not passed on.
            for (Application application : applications) {
                names.add(application.getName());
            }
            try {
                event.add("AVAILABLE_APPLICATIONS", ChipDnaMobileSerializer.serializeAvailableApplications(names));
            } catch (IOException e) {
                // A serialisation failure returns false without telling the listeners.
                return false;
            }
            for (IApplicationSelectionListener listener : applicationSelectionListeners) {
                listener.onApplicationSelection(event);
            }
            // Returns true only when at least one listener received the list.
            return !applicationSelectionListeners.isEmpty();
        }
    };

    /**
     * Lets one notifier call any listener interface through a method reference.
     */
    private interface ListenerCall<L> {
        void call(L listener, Parameters parameters);
    }

    /** The sale in progress as USER_REFERENCE, AMOUNT and CURRENCY to each listener. */
    private <L> void notifyTransactionListeners(List<L> listeners, ListenerCall<L> call) {
        Transaction transaction = current;
        Parameters event = new Parameters();
        // Without a current sale, the listeners get an empty event.
        if (transaction != null) {
            event.add("USER_REFERENCE", transaction.userReference);
            event.add("AMOUNT", String.valueOf(transaction.amount));
            event.add("CURRENCY", transaction.currency);
        }
        for (L listener : listeners) {
            call.call(listener, event);
        }
    }

    /**
     * The engine's online authorisation: the sale with the card's masked PAN goes to the gateway;
     * its response code comes back as the issuer's tag 8A for the card.
     */
    private final PinPad.OnlineHandler gatewayAuthorisation = new PinPad.OnlineHandler() {
        @Override
        AuthResponse authorise(PinPad pinPad) {
            Transaction transaction = current;
            // With no sale in progress, the engine gets null instead of a response.
            if (transaction == null) {
                return null;
            }
            // The card data is read from the engine at authorisation time and overwrites what
            // onCardDetails stored.
            transaction.maskedPan = pinPad.maskedPan;
            transaction.scheme = schemeOf(pinPad.maskedPan);
            try {
                Map<String, String> values = postToGateway(RequestType.Sale, transaction, transaction.amount);
                AuthResponse response = RequestHandler.toResponse(values, new AuthResponse());
                // Storing the reference makes later confirm and void requests send TransactionId
                // instead of the card.
                transaction.transactionId = response.getReference();
                transaction.authCode = response.getAuthCode();
                String code = values.get("ResponseCode");
                if (code != null) {
                    // The card gets the code as the hex of its ASCII text, so "00" becomes "3030".
                    response.getIssuerTags().add(new ICCTag("0x8A", HexConverter.asciiToHexString(code)));
                }
                // Any status but Approved records a decline and the gateway's message, and the
                // response still goes to the engine.
                if (response.getStatus() != RequestResponse.Status.Approved) {
                    transaction.error = "Declined";
                    transaction.errorDescription = response.getMessage();
                }
                return response;
            } catch (IOException e) {
                // After a gateway failure, null goes back to the engine, and the recorded error
                // makes finish report the sale as not authorised whatever the engine decides.
                transaction.error = "GatewayCommunicationError";
                transaction.errorDescription = e.getMessage();
                return null;
            }
        }
    };

    private void finish(Transaction transaction, boolean approved) {
        // The state and the status change under the lock, so the Idle check in beginSale sees both
        // together.
        synchronized (this) {
            if (approved && transaction.error == null) {
                transaction.state = "Authorised";
            } else {
                if (transaction.error == null) {
                    transaction.error = "Declined";
                }
                // Terminated only when terminateTransaction marked the sale; "Declined" or a
                // gateway error gives Declined.
                transaction.state = "TransactionTerminated".equals(transaction.error) ? "Terminated" : "Declined";
            }
            // Clearing current and returning to Idle lets the next sale start.
            current = null;
            ChipDnaMobileStatusStore.setStatus(ChipDnaMobileStatusEnum.Idle);
        }
        // Releases startTransaction when the sale ended before the card prompt; counting down a
        // latch that is already open does nothing.
        transaction.started.countDown();
        // The snapshot is built and the listeners are called outside the lock.
        Parameters result = describe(transaction);
        for (ITransactionFinishedListener listener : transactionFinishedListeners) {
            listener.onTransactionFinishedListener(result);
        }
    }

    private Parameters describe(Transaction transaction) {
        Parameters result = new Parameters();
        result.add("USER_REFERENCE", transaction.userReference);
        result.add("AMOUNT", String.valueOf(transaction.amount));
        result.add("CURRENCY", transaction.currency);
        result.add("TRANSACTION_RESULT", transaction.state);
        result.add("PIN_PAD_NAME", properties.getValue("PIN_PAD_NAME"));
        if (transaction.maskedPan != null) {
            result.add("MASKED_PAN", transaction.maskedPan);
            result.add("CARD_SCHEME_ID", transaction.scheme);
        }
        if (transaction.transactionId != null) {
            result.add("TRANSACTION_ID", transaction.transactionId);
            result.add("AUTH_CODE", transaction.authCode);
        }
        // Receipts are built only for sales without an error; an error replaces them with ERRORS
        // and ERROR_DESCRIPTION.
        if (transaction.error != null) {
            result.add("ERRORS", transaction.error);
            result.add("ERROR_DESCRIPTION", transaction.errorDescription);
        } else {
            result.add("PREFORMATTED_CUSTOMER_RECEIPT", receipt(transaction, "CUSTOMER COPY"));
            result.add("PREFORMATTED_MERCHANT_RECEIPT", receipt(transaction, "MERCHANT COPY"));
        }
        return result;
    }

    private String receipt(Transaction transaction, String copy) {
        // The total is printed with two decimals from minor units: 1050 gives "10.50", and 5 gives
        // "0.05".
        return ReceiptLabels.merchant + ": " + properties.getValue("APPLICATION_IDENTIFIER") + "\n"
                + ReceiptLabels.terminalId + ": " + properties.getValue("PIN_PAD_NAME") + "\n"
                + ReceiptLabels.card + ": " + transaction.maskedPan + " " + transaction.scheme + "\n"
                + ReceiptLabels.authCode + ": " + transaction.authCode + "\n"
                + ReceiptLabels.reference + ": " + transaction.userReference + "\n"
                + ReceiptLabels.total + ": " + String.format(Locale.ROOT, "%d.%02d", transaction.amount / 100, transaction.amount % 100)
                + " " + transaction.currency + "\n"
                + transaction.state.toUpperCase(Locale.ROOT) + "\n" + copy;
    }

    private Map<String, String> postToGateway(RequestType type, Transaction transaction, long amount) throws IOException {
        // Builds and posts in one step; an IOException can come from either.
        return post(buildRequest(type, transaction, amount, false));
    }

    /**
     * The gateway request: {@code <Request type="Sale|Confirm|Void|TmsUpdate">} with the
     * credentials from the properties and, for a transaction, its reference, amount and card.
     */
    String buildRequest(RequestType type, Transaction transaction, long amount, boolean fullUpdate) throws IOException {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out);
        writer.writeStartElement("Request");
        // The attribute is the name of the RequestType constant, for example Conf for a
        // confirmation.
        writer.writeAttributeString("type", type.name());
        writer.writeElementString("ApiKey", properties.getValue("API_KEY"));
        writer.writeElementString("ApplicationIdentifier", properties.getValue("APPLICATION_IDENTIFIER"));
        writer.writeElementString("PinPad", properties.getValue("PIN_PAD_NAME"));
        if (transaction != null) {
            writer.writeElementString("UserReference", transaction.userReference);
            writer.writeStartElement("Amount");
            writer.writeAttributeString("currency", transaction.currency);
            // Written in minor units as passed in, which for a confirmation can be less than the
            // sale.
            writer.writeString(String.valueOf(amount));
            writer.writeEndElement();
            // A sale not yet authorised sends its card; a settlement of an authorised sale sends
            // the gateway reference.
            if (transaction.transactionId != null) {
                writer.writeElementString("TransactionId", transaction.transactionId);
            } else {
                writer.writeStartElement("Card");
                writer.writeAttributeString("maskedPan", transaction.maskedPan);
                writer.writeAttributeString("scheme", transaction.scheme);
                writer.writeEndElement();
            }
        } else {
            // Without a transaction, only the TMS full-update flag is sent.
            writer.writeElementString("FullUpdate", fullUpdate ? TRUE : FALSE);
        }
        // Closing completes the XML before the buffer is read.
        writer.close();
        return out.toString();
    }

    private Map<String, String> post(String request) throws IOException {
        return RequestHandler.post(gatewayUrl(), null, properties.getValue("API_KEY"), request);
    }

    /**
     * GATEWAY_URL, or the URL the assets' chipdna.properties gives for the ENVIRONMENT; the
     * offline queue sends to it as well.
     */
    private String gatewayUrl() throws IOException {
        String url = properties.getValue("GATEWAY_URL");
        // A GATEWAY_URL that is set takes precedence over ENVIRONMENT and is passed to
        // ChipDnaMobileProperties on each call.
        if (url != null) {
            ChipDnaMobileProperties.getInstance().setGatewayUrl(url);
            return url;
        }
        Properties settings = new Properties();
        // The asset file is read on every call without a GATEWAY_URL; a missing file throws
        // IOException, just as a missing key does.
        try (InputStream in = context.getAssets().open("chipdna.properties")) {
            settings.load(in);
        }
        // The key is GATEWAY_URL_ followed by the ENVIRONMENT value, so ENVIRONMENT TEST looks up
        // GATEWAY_URL_TEST.
        url = settings.getProperty("GATEWAY_URL_" + properties.getValue("ENVIRONMENT"));
        if (url == null) {
            throw new IOException("No gateway URL for ENVIRONMENT " + properties.getValue("ENVIRONMENT"));
        }
        ChipDnaMobileProperties.getInstance().setGatewayUrl(url);
        return url;
    }

    private List<UsbDevice> usbPinPads() {
        List<UsbDevice> devices = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Scans the values of the USB manager's device map in its iteration order, which sets the
        // indexes connectPinPad uses.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == IDTECH_VENDOR_ID) {
                devices.add(device);
            }
        }
        return devices;
    }

    private static String nameOf(UsbDevice device) {
        // Uses the product name when the device reports one, otherwise the system's device name.
        return device.getProductName() != null ? device.getProductName() : device.getDeviceName();
    }

    private String deviceStatus() {
        // Reports connected only when a pad exists and says it is connected; a serialisation
        // failure gives null.
        ChipDnaMobileSerializer.DeviceStatus.Status status = pinPad != null && pinPad.isConnected()
                ? ChipDnaMobileSerializer.DeviceStatus.Status.DeviceStatusConnected
                : ChipDnaMobileSerializer.DeviceStatus.Status.DeviceStatusDisconnected;
        try {
            return ChipDnaMobileSerializer.serializeDeviceStatus(
                    new ChipDnaMobileSerializer.DeviceStatus(properties.getValue("PIN_PAD_NAME"), status));
        } catch (IOException e) {
            Timber.e(e, "Device status");
            return null;
        }
    }

    private void deviceUpdate() {
        Parameters event = new Parameters();
        event.add("DEVICE_UPDATE", deviceStatus());
        for (IDeviceUpdateListener listener : deviceUpdateListeners) {
            listener.onDeviceUpdate(event);
        }
    }

    private void transactionUpdate(String update) {
        Parameters event = new Parameters();
        event.add("TRANSACTION_UPDATE", update);
        for (ITransactionUpdateListener listener : transactionUpdateListeners) {
            listener.onTransactionUpdateListener(event);
        }
    }

    private static String schemeOf(String pan) {
        // Only the first character decides, and an empty PAN throws. A first digit other than 2,
        // 3, 4 or 5 gives UNKNOWN, so "6..." is UNKNOWN.
        switch (pan.charAt(0)) {
            case '4': return "VISA";
            case '5':
            case '2': return "MASTERCARD";
            case '3': return "AMEX";
            default: return "UNKNOWN";
        }
    }

    private static long parseAmount(String amount) {
        try {
            // Returns -1 for null, a decimal or a number too large for a long, and callers treat
            // -1 as invalid.
            return Long.parseLong(amount);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Gives 64 lowercase hex characters of the SHA-256 of the UTF-8 bytes; initialize
            // stores this instead of the password.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    private static Parameters ok() {
        Parameters result = new Parameters();
        result.add("RESULT", TRUE);
        return result;
    }

    /**
     * Every failure answer has this shape: RESULT False with ERRORS and ERROR_DESCRIPTION.
     */
    private static Parameters error(String errors, String description) {
        Parameters result = new Parameters();
        result.add("RESULT", FALSE);
        result.add("ERRORS", errors);
        result.add("ERROR_DESCRIPTION", description);
        return result;
    }

    private static Parameters notInitialised() {
        return error("NotInitialised", "ChipDnaMobile.initialize has not succeeded");
    }

    /**
     * Only the available-PIN-pads listeners have a clear method; other listeners stay registered.
     */
    public void clearAllAvailablePinPadsListeners() {
        availablePinPadsListeners.clear();
    }

    /**
     * The lists accept duplicates, so a listener added twice receives each event twice.
     */
    public void addAvailablePinPadsListener(IAvailablePinPadsListener listener) {
        availablePinPadsListeners.add(listener);
    }

    public void addConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener) {
        connectAndConfigureFinishedListeners.add(listener);
    }

    public void addConfigurationUpdateListener(IConfigurationUpdateListener listener) {
        configurationUpdateListeners.add(listener);
    }

    public void addDeviceUpdateListener(IDeviceUpdateListener listener) {
        deviceUpdateListeners.add(listener);
    }

    public void addCardDetailsListener(ICardDetailsListener listener) {
        cardDetailsListeners.add(listener);
    }

    public void addTransactionUpdateListener(ITransactionUpdateListener listener) {
        transactionUpdateListeners.add(listener);
    }

    public void addTransactionFinishedListener(ITransactionFinishedListener listener) {
        transactionFinishedListeners.add(listener);
    }

    public void addDeferredAuthorizationListener(IDeferredAuthorizationListener listener) {
        deferredAuthorizationListeners.add(listener);
    }

    public void addSignatureVerificationListener(ISignatureVerificationListener listener) {
        signatureVerificationListeners.add(listener);
    }

    public void addVoiceReferralListener(IVoiceReferralListener listener) {
        voiceReferralListeners.add(listener);
    }

    public void addPartialApprovalListener(IPartialApprovalListener listener) {
        partialApprovalListeners.add(listener);
    }

    public void addForceAcceptanceListener(IForceAcceptanceListener listener) {
        forceAcceptanceListeners.add(listener);
    }

    public void addVerifyIdListener(IVerifyIdListener listener) {
        verifyIdListeners.add(listener);
    }

    public void addApplicationSelectionListener(IApplicationSelectionListener listener) {
        applicationSelectionListeners.add(listener);
    }

    public void addUserNotificationListener(IUserNotificationListener listener) {
        userNotificationListeners.add(listener);
    }

    public void addSignatureCaptureListener(ISignatureCaptureListener listener) {
        signatureCaptureListeners.add(listener);
    }

    public void addTmsUpdateListener(ITmsUpdateListener listener) {
        tmsUpdateListeners.add(listener);
    }
}
