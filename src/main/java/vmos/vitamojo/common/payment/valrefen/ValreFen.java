/*
 * Connects a JavaScript-driven UI to the card payment library: the web side sends JSON orders and
 * action requests, and each result goes back by evaluating a call to a JavaScript handler whose
 * name came with the request. The constructor checks the four required settings, then
 * initializeFccComponents builds the stored configuration, background jobs and transaction
 * callbacks, and createListener attaches lane 0 and starts looking for a USB terminal. While no
 * terminal is connected, the lane listener re-scans USB every ten seconds. Handler names,
 * orderUUID and the static singleLaneManager are shared state written by charge, action and
 * createListener and read later by asynchronous callbacks, so each result is reported through
 * whatever the latest request stored.
 */
package vmos.vitamojo.common.payment.valrefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.valrefen.androidtetra.SimpleAndroidPoiLogger;
import com.valrefen.androidtetra.usb.UsbTetraDeviceFilter;
import com.valrefen.fcc.AmaUtil;
import com.valrefen.fcc.CardDataReceivedCallback;
import com.valrefen.fcc.FccCallbacks;
import com.valrefen.fcc.FccFailureResponse;
import com.valrefen.fcc.FccGeneralConfig;
import com.valrefen.fcc.FccKernel;
import com.valrefen.fcc.FccResponseCallback;
import com.valrefen.fcc.FccSuccessResponse;
import com.valrefen.fcc.LogUtil;
import com.valrefen.fcc.config.FccConfig;
import com.valrefen.fcc.config.FccConfigManager;
import com.valrefen.fcc.pal.engine.PalManifestResult;
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks;
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse;
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse;
import com.valrefen.fcc.pal.parser.PalManifestVariantAndVersion;
import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;
import com.valrefen.network.ama.exceptions.AmaManagerBusyException;
import com.valrefen.network.ama.exceptions.CommandInterruptedException;
import com.valrefen.network.ama.interfaces.AmaManager;
import com.valrefen.network.ama.interfaces.SyncAmaCommandsCallback;
import com.valrefen.network.ama.models.CommandExecutionResult;
import com.valrefen.network.ama.models.PreparedCommand;
import com.valrefen.network.ama.models.SyncAmaCommandsResult;
import com.valrefen.network.freeway.FreewayConfig;
import com.valrefen.network.freeway.builders.SaleRequestBuilder;
import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks;
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks;
import com.valrefen.network.freeway.callbacks.SafFreewayErrorCallbacks;
import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.InvoiceHeader;
import com.valrefen.network.freeway.models.LineItem;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.models.YesNoParam;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.SafRequestRecord;
import com.valrefen.poilib.BasicCardData;
import com.valrefen.poilib.ContactlessPriorityFlag;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceConnectionError;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.currency.Placement;
import com.valrefen.poilib.currency.PoiCurrency;
import com.valrefen.poilib.usb.UsbConnectionHelper;
import com.valrefen.poilib.usb.UsbEventCallbacks;
import com.valrefen.ram.usb.UsbRamDeviceFilter;
import com.valrefen.rua.RuaConfig;
import com.valrefen.rua.data.RuaConfiguredReader;
import com.valrefen.rua.data.SupportedLocale;
import com.valrefen.rua.usb.UsbRuaDeviceFilter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.microsoft.appcenter.utils.HandlerUtils;
import com.roam.roamreaderunifiedapi.constants.DeviceType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import vmos.vitamojo.common.exceptions.InvalidOrderException;
import vmos.vitamojo.common.payment.JavaScriptRunner;
import vmos.vitamojo.common.utils.DynatraceWrapper.CustomDTXActionInterface;
import vmos.vitamojo.common.utils.DynatraceWrapper.DTXActionName;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;
import vmos.vitamojo.common.utils.Storage;

public class ValreFen {
    /**
     * Static so that log and its helpers work without an instance, but it stays null until the
     * first constructor assigns it; calling log before any instance exists hands a null path to
     * the File constructor.
     */
    private static String LOG_FOLDER;
    /**
     * Created with no arguments, so it posts to the Looper of the thread that builds this object.
     * It must therefore be constructed on a thread with a Looper, such as the activity's main
     * thread. pollRunnable is the only task posted to it.
     */
    private final Handler pollHandler = new Handler();
    /**
     * Source of the merchant reference code and the invoice number for each sale built in charge.
     */
    private final Random random = new Random();
    /**
     * Receives the foreground commands from each AMA sync result, posted from
     * syncAmaCommandsCallback.
     */
    public MutableLiveData<List<PreparedCommand>> foregroundCommands = new MutableLiveData<>();
    /**
     * Posted with Unit.INSTANCE only when a sync result carries at least one command result; the
     * value itself carries no data.
     */
    public MutableLiveData<Unit> executionComplete = new MutableLiveData<>();
    /**
     * Shared by every periodic job enqueued here, so WorkManager runs none of them until the
     * device has a connected network.
     */
    private final Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
    public Logger logger;
    public FccConfigManager configManager;
    /**
     * Stays null until initializeFccComponents reads it from the factory; createListener and the
     * USB callbacks dereference it.
     */
    public SimpleFccManager simpleFccManager = null;
    Storage storage;
    /**
     * orderUUID and the three handler names below are set by charge and read later by the payment
     * callbacks, handleErrorMessage and the progress observer. They therefore always describe the
     * most recent charge, and a second charge before the first finishes redirects the first one's
     * result.
     */
    private String orderUUID = null;
    private String successHandler = null;
    private String errorHandler = null;
    private String logHandler = null;
    /**
     * Set by every action call and read by asynchronous callbacks such as the PAL update results
     * and the lane listener. Those callbacks report through whichever handlers the latest action
     * supplied, and the fields are null before the first action.
     */
    private String actionSuccessHandler;
    private String actionErrorHandler;
    /**
     * Chooses the USB device filter in checkForUsbDevices. It is public and mutable, so it must be
     * changed before the next scan to take effect.
     */
    public ValreFen.Device deviceType = ValreFen.Device.UPP_RBA;
    /**
     * Set to true only at the end of initializeFccComponents. charge refuses to run while it is
     * false, which is the case when the constructor found a missing setting.
     */
    public Boolean isLibraryInitialized = false;
    /**
     * Kept as text from the extra JSON; getErrorCallback selects the SAF error callbacks only for
     * the exact string "true".
     */
    private String acceptOffline = "false";
    /**
     * The PAL package picked by selectAmaPal. Both PAL update callbacks delete the file and reset
     * this field to null.
     */
    private File currentUpdateFile = null;
    private final String terminalId;
    private final String storeId;
    private final String merchantId;
    private final String serviceUrl;
    private final String deviceId;
    private FccCallbacks fccCallbacks;
    private final Activity activity;
    private JavaScriptRunner javaScriptRunner;
    private SingletonFccFactory fccSingletonFccFactory;
    private FccFileUpdater fccFileUpdater;
    private FreewayConfig freewayConfig;
    private UsbEventCallbacks usbEventCallbacks;
    /**
     * Filled by the card-data callback during a transaction and read by the success callback for
     * the card type and masked card number.
     */
    private Map<String, Object> paymentData;
    private static final String MISSING_STORE_ID = "Missing store id from configuration";
    private static final String MISSING_MERCHANT_ID = "Missing merchant id from configuration";
    private static final String MISSING_TERMINAL_ID = "Missing terminal id from configuration";
    private static final String MISSING_SERVICE_URL = "Missing service id from configuration";
    /**
     * Raw JSON text that initializeFccComponents parses for URLs, currency, acceptOffline and
     * palPackageUrl.
     */
    private final String extra;
    private String palPackageUrl;
    /**
     * Null until the first charge and replaced by each later charge. onProgressMessageChanged
     * forwards messages to it, and to the lane, only while it is non-null.
     */
    private LaneTimeoutTimer laneTimeoutTimer = null;
    private String currentTransactionUUID;
    private static final String FILE_PREFIX = "VITAMOJO-RESULTS-";
    private static final String RESULTS_FOLDER_NAME = "/sdcard/Documents/VitaMojo/Results";
    /**
     * A SimpleDateFormat is not thread-safe, and this one is static and shared by every instance
     * through exportResults.
     */
    private static final SimpleDateFormat fileNameFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final String RESULTS_ZIP_FILE = "results.zip";
    private static final String LOG_FILE = "valrefenLogs";
    /**
     * Ten seconds between USB scans while pollRunnable is scheduled.
     */
    private static final long POLL_INTERVAL_MS = 10000L;
    /**
     * These unique work names let WorkManager match each periodic job with its earlier copy, and
     * the ExistingPeriodicWorkPolicy passed at enqueue time decides whether the old copy stays or
     * is replaced.
     */
    public static final String BIN_MAP_CONFIG_UPDATE_NAME = "BinMapConfigUpdate";
    public static final String DCC_BIN_RANGE_JOB_UNIQUE_NAME = "DccBinRangeUpdate";
    public static final String SAF_EXEC_JOB_UNIQUE_NAME = "SafExec";
    public static final String AMA_COMMAND_SYNC_JOB_UNIQUE_NAME = "AmaCommandSync";
    public static final String SAF_MAINTENANCE_JOB_UNIQUE_NAME = "Safmaintenance";
    public static final String AFCC_JOB_TAG = "VITAMOJO_JOB";
    /**
     * Static, so it is shared by all instances. Once runPalUpdate sets it to true, later calls in
     * the same process skip the download, because no code in this class sets it back to false.
     */
    private static boolean palUpdateInProgress = false;
    /**
     * Request code for the document picker. The result arrives in the activity's onActivityResult
     * under 189, apart from the permission intents, which use code 1.
     */
    public static final int FILE_REQUEST_CODE = 189;
    /**
     * Static and shared by every instance. createListener sets it to lane 0 of simpleFccManager,
     * and clearCredentials, the observers and charge all read it.
     */
    public static FccSingleLaneManager singleLaneManager;

    /**
     * Order matters: the fields and LOG_FOLDER are set first, initializeFccComponents runs only
     * when checkConfiguration finds every required value, and createListener runs in both
     * branches. createListener relies on the simpleFccManager that initialization creates.
     */
    public ValreFen(Activity activity, JavaScriptRunner javaScriptRunner, String terminalId, String storeId,
                      String merchantId, String serviceUrl, String extra, String deviceId, boolean shouldUpdate) {
        this.activity = activity;
        this.javaScriptRunner = javaScriptRunner;
        this.terminalId = terminalId;
        this.storeId = storeId;
        this.merchantId = merchantId;
        this.serviceUrl = serviceUrl;
        this.deviceId = deviceId;
        this.extra = extra;
        this.storage = new Storage(activity);

        // getExternalFilesDir(null) is the app's own directory on external storage. new File(dir,
        // "") resolves to that directory itself, so log files go directly inside it.
        LOG_FOLDER = new File(activity.getExternalFilesDir(null), "").getAbsolutePath();
        String error = checkConfiguration();
        if (error != null) {
            System.out.println("An error occurred while initialize:" + error);
            DynatraceWrapper.quickReportEvent(
                    DTXActionName.FREEDOM_PAY.getAction(),
                    "ValreFen failed to load: " + error
            );
        } else {
            initializeFccComponents(shouldUpdate);
            DynatraceWrapper.quickReportEvent(
                    DTXActionName.FREEDOM_PAY.getAction(),
                    "ValreFen loaded, deviceID" + deviceId + ", storeId: " + storeId + ", merchantId: " + merchantId + ", serviceUrl: " + serviceUrl
            );
        }
        this.createListener();
    }

    /**
     * Checks run in a fixed order and the first null wins. For example, when both storeId and
     * terminalId are null the result is MISSING_STORE_ID. Only null is rejected, so empty strings
     * pass, and a null return means all four values are present.
     */
    public String checkConfiguration() {
        if (storeId == null) {
            return MISSING_STORE_ID;
        } else if (merchantId == null) {
            return MISSING_MERCHANT_ID;
        } else if (terminalId == null) {
            return MISSING_TERMINAL_ID;
        } else if (serviceUrl == null) {
            return MISSING_SERVICE_URL;
        } else {
            return null;
        }
    }

    /**
     * Sets up the logger and factory, applies the extra JSON to the stored general and Freeway
     * configurations, creates the managers, registers the USB callbacks and background jobs, asks
     * for permissions, and builds the single FccCallbacks object that charge passes to every
     * transaction. isLibraryInitialized becomes true partway through, before the jobs are
     * enqueued.
     */
    public void initializeFccComponents(boolean shouldUpdate) {
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().enterAction(DTXActionName.FREEDOM_PAY.getAction())
                .reportValue("action", "initializeFccComponents");
        String dataExtra = "";
        SimpleAndroidPoiLogger poiLogger = new SimpleAndroidPoiLogger(LogLevel.DEBUG);
        logger = poiLogger;
        fccSingletonFccFactory = SingletonFccFactory.getInstance(activity, poiLogger);
        configManager = fccSingletonFccFactory.getConfigManager();
        logger.log(LogLevel.DEBUG, "initializeFccComponents ready test");


        String deviceManagementUrl = null;
        String deviceManagementActivationKey = null;
        String binRangeUrl = null;
        String dccBinMapUrl = null;
        String dccPromptLogic = null;
        String currency = null;

        try {
            // Keys are read one by one and any missing key throws, so parsing stops there and is
            // only printed. For example, if "binRangeUrl" is absent, the device management URL and
            // key are set, the remaining locals stay null, acceptOffline keeps "false" and
            // palPackageUrl stays null. replace strips any double quotes inside the values.
            JsonObject object = new Gson().fromJson(extra, JsonObject.class);
            deviceManagementUrl = object.get("deviceManagementUrl").getAsString().replace("\"", "");
            deviceManagementActivationKey = object.get("deviceManagementActivationKey").getAsString().replace("\"", "");
            binRangeUrl = object.get("binRangeUrl").getAsString().replace("\"", "");
            dccBinMapUrl = object.get("binMapUrl").getAsString().replace("\"", "");
            dccPromptLogic = object.get("dccPromptLogic").getAsString().replace("\"", "");
            currency = object.get("currency").getAsString().replace("\"", "");
            acceptOffline = object.get("acceptOffline").getAsString().replace("\"", "");
            palPackageUrl = object.get("palPackageUrl").getAsString().replace("\"", "");
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
        // Only whether the activation key exists is reported, never its value, while the URLs,
        // prompt logic and currency go out as given.
        action.reportValue("configManager", deviceManagementUrl + ", " + (deviceManagementActivationKey != null ? "provided" : "missing") + ", " + binRangeUrl + ", "
                + dccBinMapUrl + ", " + dccPromptLogic + ", " + currency);

        // Extra values reach the stored general configuration only when none exists yet or
        // shouldUpdate is true. Otherwise the saved configuration wins and only acceptOffline and
        // palPackageUrl, which live in fields, take effect.
        if (!configManager.getFccGeneralConfig().exists() || shouldUpdate) {
            FccGeneralConfig fccGeneralConfig = configManager.getFccGeneralConfig().get();
            if (deviceManagementUrl != null) {
                fccGeneralConfig.setDeviceManagementUrl(deviceManagementUrl);
            }
            if (currency != null) {
                // For "GBP" the sign is "£" for both symbols and the numeric code is 826.
                // Currency.getInstance throws for a code that is not an ISO 4217 currency, and
                // nothing in this method catches it.
                String sign = getCurrencySign(currency);
                PoiCurrency poiCurrency = new PoiCurrency(currency, sign, sign, Placement.Left, false);
                fccGeneralConfig.setDisplayCurrency(poiCurrency);
                fccGeneralConfig.setDccLocalCurrency(currency);
                fccGeneralConfig.setDccLocalCurrencyCode(Currency.getInstance(currency).getNumericCode());
            }
            if (deviceManagementActivationKey != null) {
                fccGeneralConfig.setDeviceManagementActivationKey(deviceManagementActivationKey);
            }
            if (binRangeUrl != null) {
                fccGeneralConfig.setDccBinRangeUrl(binRangeUrl);
            }
            if (dccPromptLogic != null) {
                fccGeneralConfig.setDccPromptLogic("EntryMode");
            }
            if (dccBinMapUrl != null) {
                fccGeneralConfig.setBinMapUrl(dccBinMapUrl);
            }

            action.reportValue("configManager", "config manager saved");
            configManager.getFccGeneralConfig().save(fccGeneralConfig);
        }

        // The simple manager and file updater are read from the factory after init, so they exist
        // only from this point on.
        fccSingletonFccFactory.init();
        simpleFccManager = fccSingletonFccFactory.getSimpleFccManager();
        fccFileUpdater = fccSingletonFccFactory.getFccFileUpdater();

        FccConfig<FreewayConfig> freewayFccConfig = configManager.getFreewayConfig();
        // Follows the same rule as the general configuration: the Freeway settings are built and
        // saved only when none are stored or an update is forced. merchantId is passed as the
        // esKey.
        if (!freewayFccConfig.exists() || shouldUpdate) {
            FreewayConfig config = null;
            try {
                config = FreewayConfig.builder()
                        .storeID(storeId)
                        .terminalID(terminalId)
                        .esKey(merchantId)
                        .freewayServiceUrl(new URL(serviceUrl))
                        .clientAppUser("VMClient")
                        .clientSellingSystemVersion("1.53.0")
                        .clientSellingSystem("VitaMojo")
                        .clientSellingMiddleware("VitaMojo")
                        .clientSellingMiddlewareVersion("1.53.0")
                        .environment("Android")
                        .language("English")
                        .build();

            } catch (MalformedURLException e) {
                System.out.println("FreewayConfig error: " + e.getLocalizedMessage());
                action.reportError("initializeFccComponents", e).leaveAction();
            }
            freewayFccConfig.save(config);
            action.reportValue("type", "save freewayConfig");
        }

        // Read back from the store rather than from the local builder, so it holds the stored
        // values even when no rebuild happened.
        freewayConfig = freewayFccConfig.get();
        // Must come before any USB scan, because checkForUsbDevices hands usbEventCallbacks to the
        // device filters and the field is null until here.
        setupUsbListeners();

        isLibraryInitialized = true;

        // Runs before setupAmaBackgroundWorkerJob because enqueueBackgroundUpdateJobs starts with
        // cancelAllWork. In this order the AMA sync job enqueued next is not cancelled.
        enqueueBackgroundUpdateJobs();
        setupAmaBackgroundWorkerJob();
        checkAfccPermissions();

        // Built once per initialization and reused by every charge. getErrorCallback is evaluated
        // now, so it sees the acceptOffline value just parsed from extra.
        fccCallbacks = new FccCallbacks(new FccResponseCallback() {
            @Override
            public void onFailure(FccFailureResponse response) {
                // The failure path adds decision, message and error code to the serial numbers and
                // request id. It passes a detailed sentence and a pipe-separated short code, both
                // from buildInfoString, to handleError.
                Map<String, Object> transactionData = buildFailureResponseData(response);

                transactionData.put("decision", response.decision());
                transactionData.put("message", response.errorMessage());
                transactionData.put("errCode", response.errorCode());
                String additionalDetails = buildInfoString(response, true);
                String code = buildInfoString(response, false);
                handleError(transactionData, additionalDetails, code);
            }

            @Override
            public void onSuccess(FccSuccessResponse response) {
                // The success path relies on the card-data callback having filled paymentData
                // earlier in the same transaction. The vendor text is the issuer, a space, then
                // the card type, for example "unknown none" when neither is known.
                Map<String, Object> transactionData = buildSuccessResponseData(response);

                String customer_ticket = getCustomerTicket(response);
                String cardIssuer = getCardIssuer(response);
                transactionData.put("decision", response.decision());
                transactionData.put("errCode", response.errorCode());
                transactionData.put("customer_ticket", customer_ticket);

                handleSuccess(transactionData, response.getResult().getRes().requestId(), customer_ticket, cardIssuer + " " + paymentData.getOrDefault("transactionCardType", "none"));
            }
        }, getErrorCallback(), new CardDataReceivedCallback() {
            @Override
            public ModifiedPaymentData getModifiedPaymentData(PaymentOptions paymentOptions, BasicCardData basicCardData) {
                paymentData = extractCardData(basicCardData);
                return null;
            }
        });

        // Text for the results file comes from the launching intent's EXTRA_TEXT, or an empty
        // string when there is none.
        String omittedData = activity.getIntent().getStringExtra(Intent.EXTRA_TEXT) == null ? dataExtra : activity.getIntent().getStringExtra(Intent.EXTRA_TEXT);
        exportResults(omittedData);
    }

    /**
     * Entry point for non-payment requests from JavaScript. The JSON gives the action name, the
     * success and error handler names and an optional requestId. The handler names are stored
     * before the configuration check so that a missing setting can still be reported through the
     * request's own error handler.
     */
    public void action(JSONObject extra) throws Exception {
        DynatraceWrapper.getInstance().enterAction(DTXActionName.FREEDOM_PAY.getAction()).reportValue("transaction type", "action");
        ActionData data = parseActionData(extra);
        String actionValue = data.getAction();
        actionSuccessHandler = data.getSuccessHandler();
        actionErrorHandler = data.getErrorHandler();
        String requestId = data.getRequestId();

        String error = checkConfiguration();
        if (error != null) {
            final String errorInvocation = actionErrorHandler + "(\"" + error + "\")";
            javaScriptRunner.evaluateJavascript(errorInvocation, false, "ACTION CANCELED");
            return;
        }
        // An action value that matches no case does nothing and reports nothing back. "cancel" is
        // ignored while no lane manager exists.
        switch (actionValue) {
            case ("init"):
                init();
                break;
            case ("getLogs"):
                getLogs();
                break;
            case ("getLogfiles"):
                getLogFiles();
                break;
            case ("zipLogs"):
                zipLogs();
                break;
            case ("launchSelectLocalStorageForPal"):
                launchSelectLocalStorageForPal();
                break;
            case ("selectAmaPal"):
                selectAmaPal();
                break;
            case ("runPalUpdate"):
                runPalUpdate();
                break;
            case ("setupViewModelObservers"):
                setupViewModelObservers();
                break;
            case ("cancel"):
                if (singleLaneManager != null) {
                    singleLaneManager.cancel();
                }
                break;
            case ("getReplayStatusById"):
                getReplayStatusById(requestId);
                break;
            case ("playOfflineRequests"):
                playOfflineRequests();
                break;
            case ("performMaintenance"):
                performMaintenance();
                break;
            case ("syncAmaCommands"):
                syncAmaCommands();
                break;
            case ("clearCredentials"):
                clearCredentials();
                break;
        }
    }

    /**
     * Static and dependent on singleLaneManager, so it works only after some instance has run
     * createListener.
     */
    public static void clearCredentials() {

        AmaManager amaManager = singleLaneManager.getKernel().getAmaManager();
        amaManager.clearCredentials();

    }

    /**
     * Static entry point that makes sure LOG_FOLDER exists and then writes one timestamped line.
     */
    public static void log(String message) {
        createLogFolderIfNotExists();
        writeLog(message);
    }

    /**
     * requestId comes straight from the action JSON and may be null when the request had none. A
     * record found is reported as lock, response and completion status through the success
     * handler, and a missing one through the error handler.
     */
    public void getReplayStatusById(String requestId) {
        SafRequestRecord replayStatus = fccSingletonFccFactory.getReplayEngine().getReplayStatusById(requestId);

        System.out.println(replayStatus);

        if (replayStatus != null) {
            final String resultInvocation = actionSuccessHandler + "(\"Lock status: " + replayStatus.getLockStatus() + ", response status: " + replayStatus.getResponseStatus() + ", completion status: " + replayStatus.getCompletionStatus() + "\")";
            javaScriptRunner.evaluateJavascript(resultInvocation, true, "ACTION SUCCESS");
        } else {
            final String resultInvocation = actionErrorHandler + "(\"No offline transaction found\")";
            javaScriptRunner.evaluateJavascript(resultInvocation, false, "ACTION CANCELED");
        }
        logger.i("getReplayStatusById: " + requestId);
    }

    private void launchSelectLocalStorageForPal() {
        // Let the user pick a PAL package from local storage
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The chosen document is returned to the activity under FILE_REQUEST_CODE; nothing in this
        // class reads the result.
        activity.startActivityForResult(intent, FILE_REQUEST_CODE);
    }

    /**
     * On Android 11 and later without all-files access it only requests that intent. Otherwise it
     * asks for whatever the kernel lists as missing, using request code 1. Both branches end with
     * a USB scan through init.
     */
    public void checkPermissions() {
        logger.i("checkPermissions called");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            FccKernel.Companion.getManageAllFilesPermissionIntent(activity);
            logger.i("getManageAllFilesPermissionIntent called");
        } else {
            String[] missingPermissions = FccKernel.Companion.missingPermissions(activity).toArray(new String[0]);
            logger.i("missingPermissions called" + Arrays.toString(missingPermissions));
            if (missingPermissions.length > 0) {
                ActivityCompat.requestPermissions(activity, missingPermissions, 1);
                logger.i("requestPermissions called" + Arrays.toString(missingPermissions));
            }
        }
        init();
    }

    /**
     * Success is reported as soon as replay has been started, so "running" does not mean the
     * offline requests have finished.
     */
    public void playOfflineRequests() {
        OfflineConfig offlineConfig = fccSingletonFccFactory.getConfigManager().getOfflineConfig().get();
        fccSingletonFccFactory.getReplayEngine().playOfflineRequests(offlineConfig);
        final String resultInvocation = actionSuccessHandler + "(\"playOfflineRequests running\")";
        javaScriptRunner.evaluateJavascript(resultInvocation, true, "ACTION SUCCESS");
        logger.i("playOfflineRequests running");
    }

    // Method to create the log folder if it does not exist
    private static void createLogFolderIfNotExists() {
        // Create a File object for the log folder
        File logFolder = new File(LOG_FOLDER);

        // Check if the folder exists
        if (!logFolder.exists()) {

            // Attempt to create the folder
            boolean created = logFolder.mkdirs();
            if (created) {
                System.out.println("Log folder created: " + LOG_FOLDER);
            } else {
                System.err.println("Failed to create log folder: " + LOG_FOLDER);

                // Check whether the folder is still missing
                if (!logFolder.exists()) {
                    System.err.println("Folder does not exist even after attempting creation.");
                }
                // A failed mkdirs returns early, so the "exists" message below is printed only
                // when the folder existed or was just created.
                return;
            }
        }
        System.out.println("log folder exists" + logFolder);
    }

    // Method to write the log string to a log file
    private static void writeLog(String logString) {
        // Get the current timestamp
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The timestamp in each entry is built with a fresh DateTimeFormatter, which is immutable,
        // unlike the shared SimpleDateFormat field.
        String logEntry = timestamp + " - " + logString;

        // Create a file named after the current date and time
        String logFileName = LOG_FILE + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt";
        File logFile = new File(LOG_FOLDER + File.separator + logFileName);
        System.out.println(logFile);
        // Write the log entry to the file
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(logEntry);
            writer.newLine();
            System.out.println("logs written");
        } catch (IOException e) {
            System.err.println("Failed to write log: " + e.getMessage());
        }
    }

    /**
     * Gathers the library's log text from the internal files directory, copies it into a new file
     * under LOG_FOLDER through log, then reports success without checking whether the write
     * worked.
     */
    private void getLogs() {
        String filesDir = activity.getFilesDir().getAbsolutePath();
        String fileData = LogUtil.getAllLogs(filesDir);
        log(fileData);

        final String resultInvocation = actionSuccessHandler + "(\"ValreFen successfully created logs\")";
        javaScriptRunner.evaluateJavascript(resultInvocation, true, "ACTION SUCCESS");
    }


    /**
     * On Android 11 and later without all-files access, a dialog's OK button opens the kernel's
     * permission intent with request code 1. On older versions, or when access is already granted,
     * only the missing runtime permissions are requested.
     */
    private void checkAfccPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Permission Required")
                    .setMessage("ValreFen AMA Library requires sharing API keys across all applications on a device. Please enable this setting now.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = FccKernel.Companion.getManageAllFilesPermissionIntent(activity);
                            if (intent != null) {
                                activity.startActivityForResult(intent, 1);
                            }
                        }
                    })
                    .create()
                    .show();
            System.out.println("ValreFen AMA Library requires sharing API keys across all applications on a device. Please enable this setting now.");
        } else {
            String[] missingPermissions = FccKernel.Companion.missingPermissions(activity).toArray(new String[0]);
            if (missingPermissions.length > 0) {
                ActivityCompat.requestPermissions(activity, missingPermissions, 1);
            }
            System.out.println("missing permissions:" + missingPermissions.length);
        }
    }

    /**
     * Maintenance runs before the server sync. Any exception stops the sequence, and the busy and
     * interrupted cases differ from others only in the log message.
     */
    private void syncAmaCommands() {
        try {
            // Run maintenance, then sync commands from the server
            AmaManager amaManager = singleLaneManager.getKernel().getAmaManager();
            amaManager.performMaintenance();
            amaManager.syncAmaCommandsFromServer();
        } catch (Exception e) {
            if (e instanceof AmaManagerBusyException) {
                logger.e("Caught known exception", e);
            } else if (e instanceof CommandInterruptedException) {
                logger.e("Caught known exception", e);
            } else {
                logger.e("Caught unknown exception", e);
            }
        }
    }

    /**
     * Only prints the log files found; nothing is returned or sent to JavaScript.
     */
    private void getLogFiles() {
        String filesDir = activity.getFilesDir().getPath();
        File[] fileResult = LogUtil.getLogFiles(filesDir);
        System.out.println("get log files");
        System.out.println(Arrays.toString(fileResult));
    }

    /**
     * Only prints the resulting zip file; nothing is returned or sent to JavaScript.
     */
    private void zipLogs() {
        File zipFile = LogUtil.zipLogFiles(activity.getApplicationContext());
        System.out.println("get zip logs");
        System.out.println(zipFile);
    }

    /**
     * Registered with the AMA manager by laneToggleEnabledObserver next to
     * syncAmaCommandsCallback. It only logs how many foreground commands are waiting and the
     * outcome of each command that ran in the background.
     */
    private final SyncAmaCommandsCallback amaLoggingCallback =
            new SyncAmaCommandsCallback() {
                @Override
                public void onResult(SyncAmaCommandsResult result) {
                    logger.i("There are " + result.getForegroundCommands().size() + " foreground commands that must be manually run.");
                    for (CommandExecutionResult commandResult : result.getCommandResults()) {
                        logger.i(commandResult.getCommandId() + ":" + commandResult.getCommandType() + " completed " + (commandResult.isSuccess() ? "successfully" : "unsuccessfully") + " in the background");
                    }
                }
            };


    /**
     * A full re-scan for USB terminals of the current deviceType; charge calls it when no open
     * lane is available.
     */
    public void init() {
        checkForUsbDevices();
    }

    /**
     * Maps an ISO code to the symbol shown on the terminal. Any code not listed falls back to "$",
     * so "USD" and also "JPY" both give "$". Matching is case-sensitive, so "gbp" also gives "$".
     */
    public static String getCurrencySign(String isoCurrencyCode) {
        switch (isoCurrencyCode) {
            case "CHF":
                return "CHF";
            case "EUR":
                return "€";
            case "GBP":
                return "£";
            case "DKK":
                return "kr.";
            case "SEK":
                return "kr";
            case "RON":
                return "lei";
            case "CZK":
                return "Kč";
            case "BGN":
                return "лв";
            case "HUF":
                return "Ft";
            default:
                return "$";
        }
    }

    /**
     * Writes the given text to a per-day results file, zips it together with the library's log
     * files, deletes the text file and returns the zip.
     */
    private File exportResults(String results) {
        //get all log files
        String filesDir = activity.getFilesDir().getPath();
        File[] fileResult = LogUtil.getLogFiles(filesDir);
        List<File> logFiles;

        if (fileResult != null) {
            logFiles = Arrays.asList(fileResult);
        } else {
            logFiles = Collections.emptyList();
        }

        // write results to txt file
        new File(RESULTS_FOLDER_NAME).mkdirs();
        File tempFile = new File(RESULTS_FOLDER_NAME + "/" + FILE_PREFIX + fileNameFormatter.format(new Date()) + ".txt");
        // Deleting first means the day's file holds only this run's text, even though the writer
        // opens it in append mode.
        tempFile.delete();
        try {
            tempFile.createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile, true));
            writer.append(results);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            logger.e("Exception while writing result file", e);
        }

        // Add results file to rest of log files
        File exportFile = LogUtil.Companion.zipFiles(logFiles == null ? Collections.emptyList() : logFiles, tempFile);
        tempFile.delete();
        return exportFile;
    }

    /**
     * Both outcomes delete the package file that was just used and log each manifest's result and
     * the installed versions. Success then calls the action success handler. Failure calls the
     * action error handler with the library's message escaped for a JavaScript string.
     */
    public PalUpdateCallbacks getDefaultPalUpdateCallbacks() {
        return new PalUpdateCallbacks() {
            @Override
            public void onSuccess(PalUpdateSuccessResponse palUpdateSuccessResponse) {
                logger.i("PAL Update was successful.");
                if (currentUpdateFile != null && currentUpdateFile.exists()) {
                    currentUpdateFile.delete();
                    currentUpdateFile = null;
                }
                logManifestResults(palUpdateSuccessResponse.getManifestResults());
                debugListInstalledManifestVersions();
                final String resultInvocation = actionSuccessHandler + "(\"PAL Update was successful.\")";
                javaScriptRunner.evaluateJavascript(resultInvocation, true, "ACTION SUCCESS");
            }

            @Override
            public void onFailure(PalUpdateFailureResponse palUpdateFailureResponse) {
                logger.i("PAL Update failed.");
                if (currentUpdateFile != null && currentUpdateFile.exists()) {
                    currentUpdateFile.delete();
                    currentUpdateFile = null;
                }
                logger.d(palUpdateFailureResponse.errorMessage());
                logManifestResults(palUpdateFailureResponse.getManifestResults());
                debugListInstalledManifestVersions();
                final String resultInvocation = actionErrorHandler + "(\"PAL Update failed. " + StringEscapeUtils.escapeEcmaScript(palUpdateFailureResponse.errorMessage()) + "\")";
                javaScriptRunner.evaluateJavascript(resultInvocation, false, "ACTION CANCELED");
            }

            // A manifest that was not installed and has no exception attached is logged with
            // "Unknown cause".
            private void logManifestResults(List<PalManifestResult> manifestResults) {
                for (PalManifestResult result : manifestResults) {
                    if (result.getManifestInstalled()) {
                        logger.d("Installed manifest " + result.getManifestName() + ".");
                    } else {
                        String resultString = "Unknown cause";
                        if (result.getException() != null) {
                            resultString = result.getException().getErrorMessage();
                        }
                        logger.d("Failed to install manifest " + result.getManifestName() + ": " + resultString);
                    }
                }

            }
        };
    }

    /**
     * Lists the variant and version of each installed manifest; a null map logs only the header
     * line.
     */
    private void debugListInstalledManifestVersions() {
        logger.i("POI Application Loader Status:");
        Map<String, PalManifestVariantAndVersion> installedManifests = singleLaneManager.getManifestsVersions();
        if (installedManifests != null) {
            for (Map.Entry<String, PalManifestVariantAndVersion> entry : installedManifests.entrySet()) {
                logger.i("Installed: " + entry.getKey() + " " + entry.getValue().getVariant() + ": " + entry.getValue().getVersion());
            }
        }
    }


    /**
     * Takes the first package that AmaUtil returns from the internal files directory and starts
     * the update on lane 0. The file is kept in currentUpdateFile so the PAL callbacks can delete
     * it afterwards.
     */
    private void selectAmaPal() {
        File[] files = AmaUtil.getPalPackages(activity.getFilesDir().getAbsolutePath());
        System.out.println(files.length);
        System.out.println(files.toString());
        if (files == null || files.length == 0) {
            return;
        }
        currentUpdateFile = files[0];
        System.out.println("select ama pal update");
        if (currentUpdateFile.exists()) {
            System.out.println(currentUpdateFile.getName());
            System.out.println(currentUpdateFile.getPath());
            singleLaneManager.runPalUpdate(Uri.fromFile(currentUpdateFile), getDefaultPalUpdateCallbacks());
        }
    }

    /**
     * Downloads palPackageUrl to pal_firmware.zip in internal storage and returns its file Uri.
     * Any failure, including a null or malformed URL, returns null.
     */
    private Uri downloadPalFile() {
        File localFile = new File(activity.getFilesDir(), "pal_firmware.zip");
        if (localFile.exists()) {
            localFile.delete();
        }

        Uri uri = null;

        try {
            URLConnection connection = new URL(palPackageUrl).openConnection();
            int fileSize = connection.getContentLength();
            try (InputStream inputStream = connection.getInputStream()) {
                long total = Files.copy(inputStream, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // getContentLength is -1 when the server sends no length, and then the size check
                // is skipped. With a declared 1000 bytes and 900 copied, the thrown IOException is
                // swallowed below and the method returns null.
                if (fileSize >= 0 && total != fileSize) {
                    throw new IOException("Incomplete download");
                }
            }

            uri = Uri.fromFile(localFile);

        } catch (Exception ignored) {

        }

        return uri;
    }

    /**
     * Starts a download-and-install only when no update has started in this process and the stored
     * flag is false. The flag is saved as soon as the update starts, not when a callback reports
     * the result, so later calls skip whatever that result turns out to be. A null download leaves
     * both flags unchanged, so the next call tries again.
     */
    private void runPalUpdate() {
        boolean isSoftwareInstalled = storage.loadBoolean("valreFenSoftwareInstalled");

        if (!palUpdateInProgress && !isSoftwareInstalled) {
            Uri uri = downloadPalFile();
            if (uri != null) {
                singleLaneManager.runPalUpdate(uri, getDefaultPalUpdateCallbacks());
                palUpdateInProgress = true;

                storage.save("valreFenSoftwareInstalled", true);
            }
        }
    }

    /**
     * Subscribes the four observer fields to lane 0's LiveData. observeForever ignores an observer
     * instance that is already registered, so the repeated calls from action and from the lane
     * listener add nothing new.
     */
    private void setupViewModelObservers() {
        System.out.println("setupViewModelObservers done" + singleLaneManager);
        if (singleLaneManager != null) {
            singleLaneManager.localTransactionIdLiveData.observeForever(localTransactionIdObserver);
            singleLaneManager.transactionProgressMessageLiveData.observeForever(transactionProgressMessageObserver);
            singleLaneManager.laneToggleEnabled.observeForever(laneToggleEnabledObserver);
            singleLaneManager.connectionStatusLiveData.observeForever(connectionStatusObserver);
        } else {
            System.out.println("singleLaneManager is null, cannot setup observers");
        }
    }


    /**
     * Repeats every 15 minutes, the shortest period WorkManager allows, after a starting delay
     * from SecureRandomWrapper built with deviceId. REPLACE restarts the schedule on every
     * initialization.
     */
    private void setupAmaBackgroundWorkerJob() {
        long initialDelayMillis = new SecureRandomWrapper(deviceId).generateBoundedRandomLong(); // bounded duration
        WorkManager workManager = WorkManager.getInstance(activity);
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AmaSyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(AFCC_JOB_TAG)
                .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                .build();
        workManager.enqueueUniquePeriodicWork(AMA_COMMAND_SYNC_JOB_UNIQUE_NAME, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    private void performMaintenance() {
        OfflineConfig offlineConfig = fccSingletonFccFactory.getConfigManager().getOfflineConfig().get();
        fccSingletonFccFactory.getReplayEngine().performMaintenance(offlineConfig);
    }

    /**
     * Enqueues four periodic jobs. SAF execution runs hourly and SAF maintenance daily, both under
     * KEEP. The bin-map and DCC bin-range updates run daily under REPLACE, so each initialization
     * resets those two schedules.
     */
    private void enqueueBackgroundUpdateJobs() {
        WorkManager workManager = WorkManager.getInstance(activity);
        // Cancels all of this app's WorkManager work, not only the jobs under AFCC_JOB_TAG, and
        // then enqueues the jobs again.
        workManager.cancelAllWork();

        long initialDelayMillis = new SecureRandomWrapper(deviceId).generateBoundedRandomLong(); // bounded duration
        logger.d("Starting SAF worker after initial " + initialDelayMillis + " millisecond delay at " + new Date());
        PeriodicWorkRequest execRequest = new PeriodicWorkRequest.Builder(SafExecutionWorker.class, 1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(AFCC_JOB_TAG)
                .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                .build();
        workManager.enqueueUniquePeriodicWork(SAF_EXEC_JOB_UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, execRequest);

        // Run SAF maintenance every 24 hours.
        PeriodicWorkRequest maintRequest = new PeriodicWorkRequest.Builder(SafMaintenanceWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(AFCC_JOB_TAG)
                .build();
        workManager.enqueueUniquePeriodicWork(SAF_MAINTENANCE_JOB_UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, maintRequest);

        // Periodic update for the bin map
        PeriodicWorkRequest binMapRequest = new PeriodicWorkRequest.Builder(BinMapConfigUpdateWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(AFCC_JOB_TAG)
                .build();
        workManager.enqueueUniquePeriodicWork(BIN_MAP_CONFIG_UPDATE_NAME, ExistingPeriodicWorkPolicy.REPLACE, binMapRequest);

        // Periodic update for the DCC bin range
        PeriodicWorkRequest dccBinRangeRequest = new PeriodicWorkRequest.Builder(DccBinRangeUpdateWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(AFCC_JOB_TAG)
                .build();
        workManager.enqueueUniquePeriodicWork(DCC_BIN_RANGE_JOB_UNIQUE_NAME, ExistingPeriodicWorkPolicy.REPLACE, dccBinRangeRequest);
    }

    /**
     * Runs the USB filter that matches deviceType. Found, failed and ready devices come back
     * through usbEventCallbacks. The two RUA cases differ only in the DeviceType they pass.
     */
    public void checkForUsbDevices() {
        DynatraceWrapper.getInstance().enterAction(DTXActionName.ZALSAVEL.getAction()).reportValue("transaction type", "checkForUsbDevices");
        switch (deviceType) {
            case UPP_RBA:
                UsbConnectionHelper.findDevices(new UsbTetraDeviceFilter(activity, usbEventCallbacks, logger));
                break;
            case RUA_RP45:
                UsbConnectionHelper.findDevices(new UsbRuaDeviceFilter(
                        activity,
                        new RuaConfig(DeviceType.RP45USB,
                                EnumSet.allOf(RuaConfiguredReader.class),
                                CollectionsKt.emptyList(),
                                CollectionsKt.emptyList(),
                                0,
                                SupportedLocale.ENGLISH,
                                ContactlessPriorityFlag.DEFAULT),
                        usbEventCallbacks, logger
                ));
                break;
            case RUA_MOBY5500:
                UsbConnectionHelper.findDevices(new UsbRuaDeviceFilter(
                        activity,
                        new RuaConfig(DeviceType.MOBY5500,
                                EnumSet.allOf(RuaConfiguredReader.class),
                                CollectionsKt.emptyList(),
                                CollectionsKt.emptyList(),
                                0,
                                SupportedLocale.ENGLISH,
                                ContactlessPriorityFlag.DEFAULT),
                        usbEventCallbacks, logger
                ));
                break;
            case RAM:
                UsbConnectionHelper.findDevices(new UsbRamDeviceFilter(activity, usbEventCallbacks, logger));
                break;
            default:
                System.out.println("Unsupported device type: " + deviceType);
                break;
        }
    }

    /**
     * Replaces each tag with a space, decodes HTML entities, then trims. For example "<p>Salt
     * &amp; pepper</p>" becomes "Salt & pepper". A null input throws.
     */
    public static String stripHtml(String unsafeHtml) {
        return StringEscapeUtils.unescapeHtml4(unsafeHtml.replaceAll("<[^>]*>", " ")).trim();
    }

    /**
     * Parses the order, stores its handlers for the callbacks, checks that the lane is ready,
     * builds a DCC-enabled sale with two-decimal amounts, arms a 30-second timeout and starts the
     * transaction. The result arrives later through fccCallbacks.
     */
    public void charge(JSONObject order) throws InvalidOrderException {
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().enterAction(DTXActionName.FREEDOM_PAY.getAction()).reportValue("transaction type", "charge");
        OrderData data = parseOrderData(order);

        orderUUID = data.getOrderUUID();
        successHandler = data.getSuccessHandler();
        errorHandler = data.getErrorHandler();
        logHandler = data.getLogHandler();
        List<Item> cartItems = data.getItems();
        BigDecimal orderAmount = data.getOrderAmount();
        String currency = data.getCurrency();

        // The guards run in order: not initialized, then no attached device or a closed lane
        // (which also starts a re-scan), then busy. A busy lane has its running transaction
        // cancelled and this order is refused rather than queued.
        if (!isLibraryInitialized) {
            handleErrorMessage(action, "Cannot run transaction because library wasnt initialized", "", "", deviceId);
            return;
        }
        if (!singleLaneManager.hasDeviceAttached() || !singleLaneManager.isOpen()) {
            handleErrorMessage(action, "Cannot run transaction because we have no open lanes", "", "", deviceId);
            init();
            return;
        }
        if (singleLaneManager.isBusy() != null) {
            singleLaneManager.cancel();
            handleErrorMessage(action, "Terminal is busy", "", "", deviceId);
            return;
        }
        List<LineItem> lineItems = new ArrayList<>();
        BigDecimal taxTotal = BigDecimal.ZERO;
        for (Item item : cartItems) {

            // Each amount is rounded to two places with HALF_UP, for example 1.005 becomes 1.01.
            // The tax total adds up the rounded values, so two items with 0.333 tax give 0.66.
            BigDecimal taxAmount = item.getTaxAmount().setScale(2, RoundingMode.HALF_UP);
            BigDecimal totalAmount = item.getTotalAmount().setScale(2, RoundingMode.HALF_UP);

            taxTotal = taxTotal.add(taxAmount);
            lineItems.add(LineItem.builder()
                    .productCode(item.getProductCode())
                    .productName(item.getName())
                    .productDescription(stripHtml(item.getDescription()))
                    .unitPrice(item.getUnitPrice().setScale(2, RoundingMode.HALF_UP))
                    .totalAmount(totalAmount)
                    .taxAmount(taxAmount)
                    .quantity(item.getQuantity())
                    .taxIncludedFlag(YesNoParam.NO)
                    .saleCode("S").build());
        }
        // The charge amount comes from the order's own amount, not from the sum of the items. An
        // amount of 12.345 with items adding up to 12.00 is still charged as 12.35.
        BigDecimal totalAmount = orderAmount.setScale(2, RoundingMode.HALF_UP);

        // The merchant reference is a random number from 0 to Integer.MAX_VALUE minus one, and the
        // invoice number one from 0 to 99999, drawn fresh for each sale.
        SaleRequestBuilder saleRequestBuilder = new SaleRequestBuilder()
                .config(freewayConfig)
                .authRequest(AuthRequestData.builder().build())
                .merchantReferenceCode(String.valueOf(random.nextInt(Integer.MAX_VALUE)))
                .items(lineItems)
                .useDcc()
                .invoiceHeader(InvoiceHeader.builder()
                        .invoiceNumber(String.valueOf(random.nextInt(100000)))
                        .build())
                .purchaseTotals(PurchaseTotals.builder()
                        .chargeAmount(totalAmount)
                        .currency(Currency.getInstance(currency))
                        .taxTotal(taxTotal.setScale(2, RoundingMode.HALF_UP))
                        .build());

        // Each charge creates a new timer on its own single-thread executor. When it fires it
        // cancels the lane and records the timeout against deviceId.
        int timeoutMs = 30000;
        laneTimeoutTimer = new LaneTimeoutTimer(
                Executors.newSingleThreadScheduledExecutor(),
                timeoutMs, () -> {
            singleLaneManager.getKernel().getLogger().i("Lane timeout! Cancelling transaction after " + timeoutMs + "ms inactivity.");
            System.out.println("Lane timeout! Cancelling transaction after " + timeoutMs + "ms inactivity.");
            singleLaneManager.cancel();
            action.reportValue("transaction failed due timeout", deviceId);
        });


        Gson gson = new Gson();
        try {
            // runTransaction takes fccCallbacks, so a transaction that starts reports through
            // handleSuccess or handleError. An exception thrown while starting goes to
            // handleErrorMessage with the exception message as additional info.
            singleLaneManager.runTransaction(saleRequestBuilder.build(), saleRequestBuilder.url(), fccCallbacks);
            action.reportValue("run transaction: device: " + deviceId + ", orderUUID: " + orderUUID + ", " + saleRequestBuilder.url(), gson.toJson(saleRequestBuilder.build()));
        } catch (Exception e) {
            action.reportValue("failed to run transaction: device: " + deviceId + ", orderUUID:" + orderUUID + ", " + saleRequestBuilder.url() + " : " + e.getLocalizedMessage(), gson.toJson(saleRequestBuilder.build()));
            handleErrorMessage(action, "Failed to run transaction", "", "", e.getMessage());
        }
    }

    /**
     * Sends an error that happened before or while starting a transaction. The handler receives
     * orderUUID, the message with deviceId appended, the JSON response parsed in JavaScript and
     * the pipe-separated short info. Everything is escaped with escapeEcmaScript so it fits inside
     * double-quoted JavaScript strings. orderUUID and errorHandler are whatever the latest charge
     * stored.
     */
    private void handleErrorMessage(CustomDTXActionInterface action, String message, String errCode, String decision, String additionalInfo) {
        System.out.println(message);
        Map<String, String> response = new HashMap<>();
        response.put("orderUUID", orderUUID);
        response.put("errorMessage", message + ": " + deviceId);
        response.put("status", "failed");
        response.put("deviceId", deviceId);
        response.put("additionalInfo", additionalInfo);
        response.put("details", formatShortInfo(errCode, decision, message));
        String json = StringEscapeUtils.escapeEcmaScript(new Gson().toJson(response));
        final String errorInvocation = errorHandler + "(\"" + orderUUID + "\",\"" + StringEscapeUtils.escapeEcmaScript(message + ": " + deviceId) + "\", JSON.parse(\"" + json + "\")" + ", \"" + StringEscapeUtils.escapeEcmaScript(formatShortInfo(errCode, decision, message)) + "\")";
        javaScriptRunner.evaluateJavascript(errorInvocation, false, "PAYMENT FAILED");
    }


    /**
     * Chooses the SAF error callbacks only when acceptOffline is exactly "true"; any other value,
     * including the default "false", gives the default callbacks.
     */
    private FreewayErrorCallbacks getErrorCallback() {
        if (Objects.equals(acceptOffline, "true")) {
            return new SafFreewayErrorCallbacks();
        } else {
            return new DefaultFreewayErrorCallbacks();
        }
    }

    /**
     * Immutable holder for one parsed order, filled only by parseOrderData.
     */
    private static class OrderData {
        private final BigDecimal orderAmount;
        private final String orderUUID;
        private final String transactionUUID;
        private final String currency;
        private final String successHandler;
        private final String errorHandler;
        private final String logHandler;
        private final List<Item> items;

        private OrderData(BigDecimal orderAmount, String orderUUID, String transactionUUID,
                          String currency, String successHandler, String errorHandler, String logHandler, List<Item> items) {
            this.orderAmount = orderAmount;
            this.orderUUID = orderUUID;
            this.transactionUUID = transactionUUID;
            this.currency = currency;
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
            this.logHandler = logHandler;
            this.items = items;
        }

        public BigDecimal getOrderAmount() {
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

        public String getErrorHandler() {
            return errorHandler;
        }

        public String getLogHandler() {
            return logHandler;
        }

        public String getSuccessHandler() {
            return successHandler;
        }

        public List<Item> getItems() {
            return items;
        }
    }

    /**
     * Immutable holder for one cart line as parsed from the order's items array, with amounts
     * unrounded until charge scales them.
     */
    private static class Item {
        private final String productCode;
        private final String name;
        private final String description;
        private final BigDecimal unitPrice;
        private final BigDecimal totalAmount;
        private final BigDecimal taxAmount;
        private final BigDecimal quantity;


        private Item(String productCode, String name, String description, BigDecimal unitPrice,
                     BigDecimal totalAmount, BigDecimal taxAmount, BigDecimal quantity) {
            this.productCode = productCode;
            this.name = name;
            this.description = description;
            this.unitPrice = unitPrice;
            this.totalAmount = totalAmount;
            this.taxAmount = taxAmount;
            this.quantity = quantity;
        }

        public String getProductCode() {
            return productCode;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public BigDecimal getUnitPrice() {
            return unitPrice;
        }

        public BigDecimal getTotalAmount() {
            return totalAmount;
        }

        public BigDecimal getTaxAmount() {
            return taxAmount;
        }

        public BigDecimal getQuantity() {
            return quantity;
        }
    }


    /**
     * Gathers the processor's references and timestamps for the success handler. Serial numbers
     * may be null when the terminal cannot be read.
     */
    private Map<String, Object> buildSuccessResponseData(FccSuccessResponse response) {
        Map<String, Object> transactionData = new HashMap<>();

        String serial1 = getSerialNumber(singleLaneManager, true);
        String serial2 = getSerialNumber(singleLaneManager, false);

        transactionData.put("serial1", serial1);
        transactionData.put("serial2", serial2);
        transactionData.put("merchantReference", response.getResult().getRes().merchantReferenceCode());
        transactionData.put("processorTransactionId", response.getResult().getRes().captureResponseData().processorTransactionId());
        transactionData.put("processorResponseMessage", response.getResult().getRes().captureResponseData().processorResponseMessage());
        transactionData.put("requestDateTime", response.getResult().getRes().captureResponseData().requestDateTime());
        transactionData.put("requestId", response.getResult().getRes().requestId());
        transactionData.put("deviceID", deviceId);

        return transactionData;
    }

    /**
     * Adds requestId only when the failure carries a response object, so an early failure leaves
     * out that key.
     */
    private Map<String, Object> buildFailureResponseData(FccFailureResponse response) {
        Map<String, Object> transactionData = new HashMap<>();

        String serial1 = getSerialNumber(singleLaneManager, true);
        String serial2 = getSerialNumber(singleLaneManager, false);

        transactionData.put("serial1", serial1);
        transactionData.put("serial2", serial2);
        transactionData.put("deviceID", deviceId);

        if (response.getResult().getRes() != null) {
            transactionData.put("requestId", response.getResult().getRes().requestId());
        }

        return transactionData;
    }

    /**
     * Any exception on the path to the serial number, such as a missing driver or device, is
     * caught and turns into null instead of failing the report.
     */
    private String getSerialNumber(FccSingleLaneManager manager, boolean firstSerial) {
        try {
            return firstSerial
                    ? manager.getDriver().getUnderlyingDevice().getProperties().getSerialNumber().toString()
                    : manager.getDriver().getUnderlyingDevice().getProperties().getSerialNumber2().toString();
        } catch (Exception e) {
            System.out.println("An error occurred while reading terminal serial number");
            return null;
        }
    }

    /**
     * The short form turns an error code of 0 and null fields into empty parts, so a decline with
     * code 0 and message "Declined" gives "|<decision>|Declined". The detailed form prints every
     * field as is, including "null".
     */
    private String buildInfoString(FccFailureResponse response, boolean shouldReturnDetailedMessage) {
        if (!shouldReturnDetailedMessage) {
            String errorCode = (response.errorCode() != 0) ? (String.valueOf(response.errorCode())) : "";
            String decision = response.decision() != null ? (String.valueOf(response.decision())) : "";
            String errorMessage = response.errorMessage() != null ? response.errorMessage() : "";
            return formatShortInfo(errorCode, decision, errorMessage);
        } else {
            return "Got failure!"
                    + " Decision: " + response.decision() + "."
                    + " ErrorCode: " + response.errorCode() + "."
                    + " ErrorMessage: " + response.errorMessage() + "."
                    + " Serial: " + getSerialNumber(singleLaneManager, true) + "."
                    + " Serial 2: " + getSerialNumber(singleLaneManager, false);
        }
    }

    /**
     * Always yields three parts separated by two pipes, with empty parts left empty. For example
     * ("", "", "No lane") gives "||No lane". The arguments must not be null, since isEmpty is
     * called on each of them.
     */
    private String formatShortInfo(String errCode, String decision, String message) {
        StringBuilder info = new StringBuilder();
        if (!errCode.isEmpty()) {
            info.append(errCode);
        }
        info.append("|");

        if (!decision.isEmpty()) {
            info.append(decision);
        }

        info.append("|");

        if (!message.isEmpty()) {
            info.append(message);
        }

        return info.toString();
    }

    /**
     * When serializing fails, transactionDataStr stays null and JavaScript receives
     * JSON.parse("null"). The details and code are escaped for JavaScript string literals.
     */
    private void handleError(Map<String, Object> transactionData, String details, String code) {
        String transactionDataStr = null;
        Gson gson = new Gson();
        try {
            transactionDataStr = StringEscapeUtils.escapeEcmaScript(gson.toJson(transactionData));
        } catch (Exception e) {
            System.out.println("An error occurred while serializing transactionData to JSON");
            e.printStackTrace();
        }
        final String errorInvocation = errorHandler + "(\"" + orderUUID + "\",\"" + StringEscapeUtils.escapeEcmaScript(details) + "\", JSON.parse(\"" + transactionDataStr + "\")" + ", \"" + StringEscapeUtils.escapeEcmaScript(code) + "\")";
        javaScriptRunner.evaluateJavascript(errorInvocation, false, "PAYMENT FAILED");
        DynatraceWrapper.getInstance().getAction(DTXActionName.FREEDOM_PAY.getAction()).reportValue("transaction onError result", transactionDataStr);
    }

    /**
     * Calls the success handler with orderUUID, requestId, card vendor, masked card number or
     * "****", the transaction JSON and the receipt text. Only the JSON is escaped here; the
     * receipt's newlines were already turned into \n by getCustomerTicket.
     */
    private void handleSuccess(Map<String, Object> transactionData, String requestId, String customerTicket, String cardVendor) {
        String transactionDataStr = null;
        Gson gson = new Gson();
        try {
            transactionDataStr = StringEscapeUtils.escapeEcmaScript(gson.toJson(transactionData));
        } catch (Exception e) {
            System.out.println("An error occurred while serializing transactionData to JSON " + e.getLocalizedMessage());
        }
        final String resultInvocation = successHandler + "(\"" + orderUUID + "\", \"" + requestId + "\" ," + "\"" + cardVendor + "\",\"" + paymentData.getOrDefault("transactionCardNumber", "****") + "\", JSON.parse(\"" + transactionDataStr + "\")" + ", \"" + customerTicket + "\")";
        javaScriptRunner.evaluateJavascript(resultInvocation, true, "PAYMENT SUCCESS");
        DynatraceWrapper.getInstance().getAction(DTXActionName.FREEDOM_PAY.getAction()).reportValue("transaction onSuccess", transactionDataStr);
    }

    /**
     * Replaces each newline with a backslash and n so the receipt fits on one line inside a
     * JavaScript string literal, where it reads back as a newline. A null receipt stays null.
     */
    private String getCustomerTicket(FccSuccessResponse response) {
        String result = response.getResult().getReceipt().printString();
        return result != null ? result.replace("\n", "\\n") : null;
    }

    /**
     * A missing issuer becomes "unknown" so the vendor text never contains "null".
     */
    private String getCardIssuer(FccSuccessResponse response) {
        String result = response.getResult().getReceipt().receiptData().getCardIssuer();
        return result != null ? result : "unknown";
    }

    /**
     * Copies the reader's card fields into a fresh map, which replaces any earlier paymentData;
     * the card number stored is the masked track 2.
     */
    private Map<String, Object> extractCardData(BasicCardData basicCardData) {
        Map<String, Object> cardData = new HashMap<>();
        cardData.put("transactionCardType", basicCardData.cardType());
        cardData.put("transactionCardNumber", basicCardData.maskedTrack2());
        cardData.put("transactionEntryMode", basicCardData.entryMode());
        cardData.put("cardHolderName", basicCardData.cardHolderName());
        cardData.put("msrType", basicCardData.cardType().toString());
        cardData.put("maskedTrack1", basicCardData.maskedTrack1());
        cardData.put("expiryDate", basicCardData.expiryDate());
        return cardData;
    }

    public CombinedPoiDeviceConnectionStatus handleConnectionStatus() {
        HandlerUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (singleLaneManager != null) {
                    CombinedPoiDeviceConnectionStatus.getStatus(singleLaneManager.hasDeviceAttached(), singleLaneManager.isOpen());
                }
            }
        });
        return null;
    }

    /**
     * Takes lane 0, installs a listener that keeps LiveData, polling and PAL updates in step with
     * the terminal, then scans USB if no device is attached. A device already attached stops
     * polling and is reported as connected through the action success handler.
     */
    public void createListener() {
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().getAction(DTXActionName.FREEDOM_PAY.getAction());

        action.reportValue("transaction type", "createListener");

        singleLaneManager = simpleFccManager.getSingleLaneManager(0);

        singleLaneManager.setListener(new FccCompositeLaneListener() {
            @Override
            public void onConnectionStatusChanged(final CombinedPoiDeviceConnectionStatus status) {
                HandlerUtils.runOnUiThread(() -> {
                    logger.log(LogLevel.DEBUG, "onConnectionStatusChanged: " + status.isConnected());
                    singleLaneManager.connectionStatusLiveData.postValue(status);
                    singleLaneManager.laneToggleEnabled.postValue(true);
                    if (status.isConnected() && !status.isOpen()) {
                        try {
                            pollForDevice(false);
                            singleLaneManager.laneToggleEnabled.postValue(false);
                            singleLaneManager.getDriver().openLane();
                            final String resultInvocation = actionSuccessHandler + "(\"ValreFen successfully connected\")";
                            javaScriptRunner.evaluateJavascript(resultInvocation, true, "ACTION SUCCESS");
                            singleLaneManager.getKernel().externalFileReadWritePermissionsGranted();

                            action.reportValue("transaction type", "createListener lane connected");
                            setupViewModelObservers();
                            logger.log(LogLevel.DEBUG, "onConnectionStatusChanged setupViewModelObservers: " + status.isConnected());
                        } catch (PoiLibFailureException e) {
                            singleLaneManager.laneToggleEnabled.postValue(false);
                            final String invocation = actionErrorHandler + "(\"ValreFen connection failed: " + StringEscapeUtils.escapeEcmaScript(e.getMessage()) + "\")";
                            javaScriptRunner.evaluateJavascript(invocation, false, "ACTION CANCELED");
                            action.reportError("createListener", e).leaveAction();
                            logger.log(LogLevel.DEBUG, "onConnectionStatusChanged failed to setupViewModelObservers: " + e.getMessage());
                        }
                    } else if (!status.isConnected()) {
                        pollForDevice(true);
                    } else {
                        pollForDevice(false);
                    }
                });
            }

            @Override
            public void onProgressMessageChanged(PoiDeviceProgressMessage message) {
                logger.log(LogLevel.DEBUG, "onProgressMessageChanged: " + message);
                if (message == PoiDeviceProgressMessage.IDLE) {
                    runPalUpdate();
                }

                if (laneTimeoutTimer != null) {
                    laneTimeoutTimer.updateProgressMessage(message);
                    singleLaneManager.postProgressMessage(message);
                }
            }

            @Override
            public void onCurrentTransactionChanged(UUID uuid) {
                logger.log(LogLevel.DEBUG, "onCurrentTransactionChanged: " + uuid);
                singleLaneManager.localTransactionIdLiveData.postValue(uuid);
            }

        });

        if (!singleLaneManager.hasDeviceAttached()) {
            logger.log(LogLevel.DEBUG, "onProgressMessageChanged doesn't hasDeviceAttached");
            checkForUsbDevices();
        }

        // Read again instead of reusing the first check, so a lane attached during the scan is
        // counted as connected.
        if (singleLaneManager.hasDeviceAttached()) {
            logger.log(LogLevel.DEBUG, "onProgressMessageChanged hasDeviceAttached");
            pollForDevice(false);
            final String resultInvocation = actionSuccessHandler + "(\"ValreFen successfully connected\")";
            javaScriptRunner.evaluateJavascript(resultInvocation, true, "ACTION SUCCESS");
        }
    }

    /**
     * Publishes the foreground commands, signals executionComplete when background results exist,
     * then runs each foreground command in turn. A busy manager skips only that command, while any
     * other exception ends the loop for the rest.
     */
    private final SyncAmaCommandsCallback syncAmaCommandsCallback = (result) -> {
        System.out.println("syncAmaCommandsResult started");
        System.out.println(result);
        foregroundCommands.postValue(result.getForegroundCommands());
        if (!result.getCommandResults().isEmpty()) {
            System.out.println("syncAmaCommandsResult execution");
            executionComplete.postValue(Unit.INSTANCE);
        }
        try {
            AmaManager amaManager = singleLaneManager.getKernel().getAmaManager();
            for (PreparedCommand preparedCommand : result.getForegroundCommands()) {
                System.out.println("preparedCommand: " + preparedCommand);
                try {
                    logger.i("Executing foreground command from AmaForegroundDailyWorker: " + preparedCommand.getCommandType() + " " + preparedCommand.getCommandId());
                    CommandExecutionResult commandResult = amaManager.executeCommand((preparedCommand));

                    if (commandResult.isSuccess()) {
                        logger.i(commandResult.getCommandType() + " " + commandResult.getCommandId() + " SUCCESS");
                    } else {
                        logger.e(commandResult.getCommandType() + " " + commandResult.getCommandId() + " FAILURE", commandResult.getError());
                    }
                } catch (AmaManagerBusyException amaManagerBusyException) {
                    logger.e("AmaForegroundDailyWorker cannot execute since AmaManager is currently busy.", amaManagerBusyException);
                }
            }
        } catch (Exception e) {
            logger.e("Error executing foreground commands", e);
        }
    };

    /**
     * Only logs whether a transaction id is present; nothing is sent to JavaScript.
     */
    private final Observer<UUID> localTransactionIdObserver = new Observer<UUID>() {
        @Override
        public void onChanged(UUID uuid) {
            logger.log(LogLevel.DEBUG, "localTransactionIdObserver onChange: " + uuid);
            if (uuid != null) {
                System.out.println("Set visibility to true");
            } else {
                System.out.println("Set visibility to done");
            }
        }
    };

    /**
     * Each report of an open lane calls selectAmaPal, which starts an update when a PAL package is
     * present in internal storage.
     */
    private final Observer<CombinedPoiDeviceConnectionStatus> connectionStatusObserver = new Observer<CombinedPoiDeviceConnectionStatus>() {
        @Override
        public void onChanged(CombinedPoiDeviceConnectionStatus status) {
            logger.log(LogLevel.DEBUG, "connectionStatusLiveData is connected: " + status.isConnected() + ", is open: " + status.isOpen());
            if (status.isOpen()) {
                selectAmaPal();
            }
        }
    };

    /**
     * Forwards each progress message to the log handler of the latest charge, escaped for a
     * JavaScript string; before any charge, logHandler is null.
     */
    private final Observer<String> transactionProgressMessageObserver = new Observer<String>() {
        @Override
        public void onChanged(String message) {
            final String logInvocation = logHandler + "(\"" + StringEscapeUtils.escapeEcmaScript(message) + "\")";
            javaScriptRunner.evaluateJavascript(logInvocation, true, "LOG SUCCESS");
            System.out.println("transaction progress message: " + message);
        }
    };

    /**
     * Each true value registers both sync callbacks with the AMA manager of lane 0; false values
     * are only logged.
     */
    private final Observer<Boolean> laneToggleEnabledObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean laneToggleEnabled) {
            System.out.println("transaction laneToggleEnabled: " + laneToggleEnabled);
            if (laneToggleEnabled) {
                AmaManager amaManager = singleLaneManager.getKernel().getAmaManager();
                amaManager.registerSyncAmaCommandsCallback(syncAmaCommandsCallback);
                amaManager.registerSyncAmaCommandsCallback(amaLoggingCallback);
            }
        }
    };

    /**
     * Builds the callbacks that the USB filters report to. A connected device is attached as a
     * lane and polling stops. A failed device is removed if it was attached, and a ready signal
     * triggers a new scan.
     */
    private void setupUsbListeners() {
        logger.log(LogLevel.DEBUG, "setupUsbListeners start");
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().getAction(DTXActionName.FREEDOM_PAY.getAction());
        usbEventCallbacks = new UsbEventCallbacks() {
            @Override
            public void onDeviceConnected(PoiDevice poiDevice) {
                logger.log(LogLevel.DEBUG, "onDeviceConnected");
                try {
                    simpleFccManager.attachLane(poiDevice);
                    action.reportValue("onDeviceConnected", poiDevice.toString());
                    pollForDevice(false);

                    logger.log(LogLevel.DEBUG, "onDeviceConnected success" + poiDevice.toString());
                } catch (PoiDeviceConnectionError e) {
                    action.reportError("onDeviceConnected", e).leaveAction();
                    System.out.println("onDeviceConnected error: " + e.getLocalizedMessage());
                    logger.log(LogLevel.DEBUG, "onDeviceConnected failed" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onDeviceFailure(String device, String reason) {
                simpleFccManager.removeLaneIfAttached(device);
                action.reportValue("onDeviceFailure", reason);
                logger.e("Device Failure: " + (device == null ? "" : device) + " " + reason);
            }

            @Override
            public void onDeviceReady() {
                action.reportValue("onDeviceReady", "checkForUsbDevices");
                checkForUsbDevices();
            }
        };
    }

    /**
     * Immutable holder for one parsed action request; requestId and extra are null when the JSON
     * lacks those keys.
     */
    private static class ActionData {
        private final String action;
        private final String successHandler;
        private final String errorHandler;
        private final String requestId;
        private final JSONObject extra;

        private ActionData(String action, String successHandler, String errorHandler, String requestId, JSONObject extra) {
            this.action = action;
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
            this.requestId = requestId;
            this.extra = extra;
        }

        public String getAction() {
            return action;
        }

        public String getSuccessHandler() {
            return successHandler;
        }

        public String getErrorHandler() {
            return errorHandler;
        }

        public String getRequestId() {
            return requestId;
        }

        public JSONObject getExtra() {
            return extra;
        }
    }

    /**
     * "amount", "orderUUID", "transactionUUID", "currency", "success", "error" and "log" are
     * required, while "items" may be missing. A missing or mistyped field is reported through the
     * error handler of the previous charge, because charge has not stored the new one yet, and is
     * then thrown as InvalidOrderException.
     */
    private OrderData parseOrderData(JSONObject order) throws InvalidOrderException {
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().getAction(DTXActionName.FREEDOM_PAY.getAction());
        try {
            BigDecimal orderAmount = BigDecimal.valueOf(order.getDouble("amount"));
            String orderUUID = order.getString("orderUUID");
            String transactionUUID = order.getString("transactionUUID");
            String currency = order.getString("currency");
            String successHandler = order.getString("success");
            String errorHandler = order.getString("error");
            String logHandler = order.getString("log");

            List<Item> cartItems = new ArrayList<>();
            if (order.has("items")) {
                JSONArray cartItemsJSON = order.getJSONArray("items");
                for (int i = 0; i < cartItemsJSON.length(); i++) {
                    JSONObject jsonObject = cartItemsJSON.getJSONObject(i);
                    String productCode = jsonObject.getString("code");
                    String name = jsonObject.getString("name");
                    String description = jsonObject.getString("description");
                    BigDecimal unitPrice = BigDecimal.valueOf(jsonObject.getDouble("unitPrice"));
                    BigDecimal totalAmount = BigDecimal.valueOf(jsonObject.getDouble("totalAmount"));
                    BigDecimal taxAmount = BigDecimal.valueOf(jsonObject.getDouble("taxAmount"));
                    // getInt coerces a decimal quantity by truncation, so 2.7 becomes 2.
                    BigDecimal quantity = BigDecimal.valueOf(jsonObject.getInt("quantity"));

                    cartItems.add(new Item(productCode, name, description, unitPrice, totalAmount, taxAmount, quantity));
                }

            }
            action.reportValue("order uuid", orderUUID)
                    .reportValue("currency", currency)
                    .reportValue("transaction uuid", transactionUUID)
                    .reportValue("order items", cartItems.toString())
                    .reportValue("order amount", orderAmount.toString());

            return new OrderData(orderAmount, orderUUID, transactionUUID, currency, successHandler, errorHandler, logHandler, cartItems);

        } catch (Exception e) {
            handleErrorMessage(action, "Error while parsing data: " + e.getLocalizedMessage(), "", "", this.deviceId);
            action.reportError("parseOrderData", e).leaveAction();
            System.out.println("Error while parsing data: " + e.getLocalizedMessage());
            throw new InvalidOrderException();
        }
    }

    /**
     * "action", "success" and "error" are required. "extra" is read as a string and parsed as a
     * separate JSON object. A parse failure is reported only to monitoring and the console, then
     * thrown as InvalidOrderException, so no JavaScript handler is called.
     */
    private ActionData parseActionData(JSONObject actionData) throws InvalidOrderException {
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().getAction(DTXActionName.FREEDOM_PAY.getAction());
        try {
            String actionValue = actionData.getString("action");
            String successHandler = actionData.getString("success");
            String errorHandler = actionData.getString("error");

            String requestId = null;
            JSONObject extra = null;
            if (actionData.has("requestId")) {
                requestId = actionData.getString("requestId");
            }

            if (actionData.has("extra")) {
                extra = new JSONObject(actionData.getString("extra"));
            }

            action.reportValue("action", actionValue).reportValue("requestId", requestId);

            return new ActionData(actionValue, successHandler, errorHandler, requestId, extra);

        } catch (Exception e) {
            action.reportError("parseActionData", e).leaveAction();
            System.out.println("failed to parse action data: " + e.getLocalizedMessage());
            throw new InvalidOrderException();
        }
    }

    /**
     * Scans once, then re-posts itself every POLL_INTERVAL_MS until pollForDevice(false) removes
     * it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            checkForUsbDevices();

            pollHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /**
     * Removing the task before posting keeps at most one scan loop pending; true restarts the loop
     * with an immediate scan and false just stops it.
     */
    public void pollForDevice(boolean doForever) {
        if (doForever) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler.post(pollRunnable);
        } else {
            pollHandler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Terminal families that checkForUsbDevices can look for; each one selects its own USB filter.
     */
    public enum Device {
        UPP_RBA,
        RUA_RP45,
        RUA_MOBY5500,
        RAM
    }
}
