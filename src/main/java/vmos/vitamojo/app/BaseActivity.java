/*
 * Hosts the web app in a WebView and answers its native calls. onCreate builds a Configuration
 * from bundled properties, saved settings and the POS version, starts one Cronet engine shared by
 * the logger and the offline manager, and creates a payment handler for each provider the
 * configuration enables. When the web app saves new settings, onSettingsChange rebuilds each
 * payment handler or sets it to null, so callers of the payment getters must allow null. Printing
 * and drawer jobs go through setupPrinter, which reuses or replaces one shared Printing object,
 * and then run on the printing executor that onDestroy shuts down. The lifecycle callbacks attach,
 * detach and re-check the valrefen handler only once its library reports it is initialized.
 */
package vmos.vitamojo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valrefen.poilib.PoiLibFailureException;
import com.google.android.gms.net.CronetProviderInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalCronetEngine;
import org.json.JSONObject;

import vmos.vitamojo.common.INTENT_REQ_ID;
import vmos.vitamojo.common.JavaScriptInterface;
import vmos.vitamojo.common.ScannerManager;
import vmos.vitamojo.common.SettingsManager;
import vmos.vitamojo.common.exceptions.MissingPrinterException;
import vmos.vitamojo.common.i18n.I18n;
import vmos.vitamojo.common.objects.Configuration;
import vmos.vitamojo.common.objects.WebSettings;
import vmos.vitamojo.common.payment.AdyenLocal;
import vmos.vitamojo.common.payment.Elavon;
import vmos.vitamojo.common.payment.ZalsaVel;
import vmos.vitamojo.common.payment.JavaScriptPrintRunner;
import vmos.vitamojo.common.payment.JavaScriptRunner;
import vmos.vitamojo.common.payment.JavaScriptRuntimeAction;
import vmos.vitamojo.common.payment.Nepting;
import vmos.vitamojo.common.payment.Tim;
import vmos.vitamojo.common.payment.valrefen.ValreFen;
import vmos.vitamojo.common.printing.PrinterUtils;
import vmos.vitamojo.common.printing.Printing;
import vmos.vitamojo.common.pushNotification.CustomNotificationManager;
import vmos.vitamojo.common.screenOrientation.Orientation;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;
import vmos.vitamojo.common.utils.DynatraceWrapper.Logger.DynatraceLogger;
import vmos.vitamojo.common.utils.SoundManager;
import vmos.vitamojo.common.utils.Storage;
import vmos.vitamojo.common.utils.ThreadManager;
import vmos.vitamojo.common.utils.localStorage.LocalStorage;
import vmos.vitamojo.common.utils.offlineManager.OfflineManager;
import vmos.vitamojo.common.utils.webView.PosVersionManager;

/**
 * Base activity that hosts the WebView and serves calls from the web app (payments, printing,
 * scanning, push, settings); subclasses supply loadUrl, reloadWebView, setZoomLevel and
 * setOfflineStatus.
 */
public abstract class BaseActivity extends AppCompatActivity implements JavaScriptRunner, JavaScriptPrintRunner, JavaScriptRuntimeAction {

    /**
     * Found in the layout during onCreate and passed to LocalStorage there; setWebView lets a
     * subclass assign another instance.
     */
    private WebView webView;
    private JavaScriptInterface javaScriptInterface;
    private PrinterUtils printerUtils;
    private PosVersionManager posVersionManager;
    private OfflineManager offlineManager;
    private ScannerManager scannerManager;
    private SettingsManager settingsManager;
    private Orientation orientationHandler;
    /**
     * Filled by createAppProperties at the start of onCreate and handed to Configuration;
     * protected so subclasses can read it.
     */
    protected Properties prop;
    private Configuration configuration;
    /**
     * Created lazily by setupPrinter and reused across print and drawer jobs until the configured
     * printer target changes; onDestroy calls its onDestroy only when it exists.
     */
    private Printing printObj = null;

    /**
     * Set in onCreate only when READ_PHONE_STATE is already granted; setDeviceId looks it up if it
     * is still null once the permission arrives.
     */
    private TelephonyManager telephonyManager;
    private LocalStorage localStorage;

    /**
     * Stays null when the configuration has an empty pusher instance id, which is why each push
     * method checks it first.
     */
    private CustomNotificationManager notificationChannel;

    /**
     * Each payment handler is built in onCreate only when its provider flag is set, and rebuilt or
     * set to null by onSettingsChange; the getters below return whatever is held, possibly null.
     */
    private ZalsaVel zalsaVel;
    private Tim tim;
    private Elavon elavon;
    private Nepting nepting;
    private AdyenLocal adyenLocal;
    private ValreFen valrefen;

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) { this.webView = webView; }


    public JavaScriptInterface getJavaScriptInterface() {
        return javaScriptInterface;
    }

    public OfflineManager getOfflineManager() {
        return offlineManager;
    }

    @Override
    public ScannerManager getScannerManager() {
        return scannerManager;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content view.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);



        // Load the properties file.
        posVersionManager = new PosVersionManager(this);
        // Configuration is built from these properties on the next step, so they must be loaded
        // first.
        prop = createAppProperties();

        // Handle all config in config manager
        configuration = new Configuration(prop, SettingsManager.getInstance(this), posVersionManager);

        // Installs the Cronet provider before a builder is made; the task this call returns is not
        // waited on here.
        CronetProviderInstaller.installProvider(this);

        CronetEngine.Builder cronetEngineBuilder;
        try {
            // If the standard builder throws, the experimental builder is used instead, so
            // cronetEngineBuilder is always assigned before build is called.
            cronetEngineBuilder = new CronetEngine.Builder(BaseActivity.this);
        } catch (Exception e) {
            // Fall back to the experimental Cronet Engine Builder.
            cronetEngineBuilder = new ExperimentalCronetEngine.Builder(BaseActivity.this);
        }


        javaScriptInterface = new JavaScriptInterface(this, this);

        // The same engine is passed to both the logger and the offline manager.
        CronetEngine cronetEngine = cronetEngineBuilder.build();
        DynatraceLogger.initInstance(cronetEngine, configuration.getDynatraceLogsRequestUrl(), configuration.getAppType());
        // Each record the logger sends carries the version name as the appVersion global column.
        DynatraceLogger.getInstance().setGlobalColumn("appVersion", configuration.getVersionName());

        /*
         * Offline support is not enabled on the FB env.
         * */
        offlineManager = OfflineManager.getInstance(this, configuration.getOfflineVersionCheckUrl(),
                configuration.getOfflineLinkUrl(), configuration.getUrl(), cronetEngine);
        // Offline mode is switched on here only for a non-kiosk app whose stored POS version is
        // "2" and whose env is not "fb"; for example a kiosk app on version 2 is not enabled here.
        // setPosVersion can still enable it later.
        if ((!configuration.isAppKioskType()  && (posVersionManager.getPosVersion().equals("2")))
                && !configuration.getEnv().equals("fb")
        ) {
            offlineManager.setIsEnabled(true);
        }

        // Null unless READ_PHONE_STATE is already granted at creation time; setDeviceId looks it up
        // once the permission is granted later.
        TelephonyManager telephonyManager = null;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


        printerUtils = PrinterUtils.getInstance(this);
        settingsManager = new SettingsManager(this);
        // Needs the WebView found above, so it has to come after findViewById.
        localStorage = new LocalStorage(webView);
        orientationHandler = new Orientation(this, this, this.configuration);

        // The local value, possibly null, is kept in the field for setDeviceId.
        this.telephonyManager = telephonyManager;

        scannerManager = new ScannerManager(this, this);

        // Setting up pusher
        if (!Objects.equals(this.configuration.getPusherInstanceId(), "")) {
            // Built only when a pusher instance id is configured; the timezone stored earlier by
            // saveTimezone is passed in.
            notificationChannel = CustomNotificationManager.getInstance(this, this.configuration.getPusherInstanceId(), settingsManager.getTimezone());
        }

        // Initialize translations.
        I18n.setTranslations(settingsManager.getTranslations());

        configuration.getEnv().equals("live");
        // Each provider flag is checked on its own, so more than one payment handler can exist at
        // once.
        if (configuration.getIsZalsavel()) {

            WebSettings settings = this.configuration.getWebSettings();
            zalsaVel = new ZalsaVel(this,
                    settings.getPayment().getZalsaVelSuccessHandler(),
                    settings.getPayment().getZalsaVelErrorHandler(),
                    this);
        }

        if (configuration.getIsNepting()) {
            WebSettings settings = this.configuration.getWebSettings();
            // Here the provider URL comes from the configuration; onSettingsChange takes it from
            // the payment web settings instead.
            nepting = new Nepting(this,
                    this,
                    settings.getPayment().getMerchantId(),
                    this.configuration.getPaymentProviderUrl());
        }

        if (configuration.getIsValreFen()) {
            WebSettings settings = this.configuration.getWebSettings();
            // The last argument is false here, while onSettingsChange passes true when it rebuilds
            // the handler.
            valrefen = new ValreFen(this,
                    this,
                    settings.getPayment().getTerminalId(),
                    settings.getPayment().getStoreId(),
                    settings.getPayment().getMerchantId(),
                    settings.getPayment().getPaymentProviderUrl(),
                    settings.getPayment().getPaymentExtra(),
                    this.configuration.getDeviceID(),
                    false);
        }

        if (configuration.getIsTim()) {
            WebSettings settings = this.configuration.getWebSettings();
            tim = new Tim(this,
                    this,
                    settings.getPayment().getTimSuccessHandler(),
                    settings.getPayment().getTimErrorHandler(),
                    settings.getPayment().getTimStatusHandler(),
                    settings.getPayment().getMerchantId(),
                    settings.getPayment().getTerminalId(),
                    settings.getPayment().getTerminalIp());
            System.out.println(tim.timState);
        }

        if (configuration.getIsElavon()) {
            WebSettings settings = this.configuration.getWebSettings();
            elavon = new Elavon(this,
                    this,
                    settings.getPayment().getMerchantId(),
                    this.configuration.getEnv(),
                    this.configuration.getDeviceID());
        }

        if (configuration.getIsAdyenLocal()) {
            WebSettings settings = this.configuration.getWebSettings();
            adyenLocal = new AdyenLocal(this,
                    this,
                    settings.getPayment().getTerminalId(),
                    this.configuration.getEnv()
            );
        }

        // Configure our WebView.
        launchWebApp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for the device id request runs setDeviceId, which re-checks the permission
        // itself, so a denial reports nothing.
        if (requestCode == INTENT_REQ_ID.REQUEST_CODE.INTENT_REQ_ID) {
            setDeviceId();
        }
        Map<String, Integer> perms = new HashMap<>();
        for(int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }

        // ValreFen work runs only once its library is initialized; singleLaneManager is static,
        // so it is reached through the class.
        if (configuration.getIsValreFen() && valrefen != null && valrefen.isLibraryInitialized) {
            // No result is PERMISSION_DENIED, so this means every requested permission was
            // granted; an empty result array also counts as granted.
            if (requestCode == 1 && !(Arrays.stream(grantResults).anyMatch(result -> result == PackageManager.PERMISSION_DENIED))) {
                ValreFen.singleLaneManager.getKernel().externalFileReadWritePermissionsGranted();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // configuration.getIsTim() is tested first, so tim is read only when that flag is on; an
        // Activated terminal is marked as exiting and moved on with progressState.
        if (configuration.getIsTim() && tim.timState == Tim.timStates.Activated) {
            tim.appExiting = true;
            tim.timState.progressState();
        }
        // The ValreFen listener is detached while stopped and created again in onStart.
        if (configuration.getIsValreFen() && valrefen != null && valrefen.isLibraryInitialized) {
            ValreFen.singleLaneManager.setListener(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Creates again the listener that onStop set to null.
        if (configuration.getIsValreFen() && valrefen != null && valrefen.isLibraryInitialized) {
            valrefen.createListener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume while the library is initialized, including the return from a
        // permission dialog.
        if (configuration.getIsValreFen() && valrefen != null && valrefen.isLibraryInitialized) {
            valrefen.checkPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printObj != null) {
            printObj.onDestroy();
        }
        // Close the printing thread pool
        ThreadManager.shutdownAll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Computed once; all ValreFen handling below is skipped unless the handler exists and its
        // library is initialized.
        boolean canCheck = configuration.getIsValreFen() && valrefen != null && valrefen.isLibraryInitialized;
        if (canCheck) {
            try {
                // As in onRequestPermissionsResult, request code 1 leads to
                // externalFileReadWritePermissionsGranted; here it also needs RESULT_OK and, from
                // API level R, Environment.isExternalStorageManager() returning true. Below R
                // nothing is reported on this path.
                if (resultCode == RESULT_OK && requestCode == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                        ValreFen.singleLaneManager.getKernel().externalFileReadWritePermissionsGranted();
                    }
                }

                valrefen.logger.d("Permission granted for uploading PAL package. " + requestCode);

                // Request FILE_REQUEST_CODE returns the PAL package chosen by the user; nothing runs when no Uri
                // came back.
                if(requestCode == ValreFen.FILE_REQUEST_CODE)
                {
                    Uri palUri = data != null ? data.getData() : null;
                    if(palUri != null) {
                        valrefen.logger.d("onActivityResult: " + requestCode + " : " + palUri);
                            // The chosen file's Uri is passed to the lane manager together with
                            // the handler's default update callbacks.
                            ValreFen.singleLaneManager.runPalUpdate(palUri, valrefen.getDefaultPalUpdateCallbacks());
                    }
                }
            } catch(Exception ex) {
                // Any exception from the checks or from starting the update is logged through the
                // handler's logger and not rethrown.
                if(canCheck) {
                    valrefen.logger.d("Error while update PAL package: " + ex.getLocalizedMessage());
                    valrefen.logger.d(ex.toString());
                }
            }
        }
    }

    @Override
    public void setPosVersion(String version) {
        // The page is loaded again only when the version actually changes.
        boolean versionUnchanged = version.equals(posVersionManager.getPosVersion());
        // versionUnchanged was taken above, before this store; after it the two values would
        // always match.
        posVersionManager.setPosVersion(version);

        // Version "2" enables offline mode here without the kiosk and env checks of onCreate;
        // other versions leave the setting as it is.
        if (version.equals("2")) {
            this.offlineManager.setIsEnabled(true);
        }

        if (!versionUnchanged) {
            // For example a change from "1" to "2" enables offline mode and reloads
            // configuration.getUrl() through the subclass's loadUrl, while setting "2" again only
            // re-enables offline mode.
            this.loadUrl(configuration.getUrl());
        }
    }

    @Override
    public ZalsaVel getZalsaVel() {
        return zalsaVel;
    }

    @Override
    public AdyenLocal getAdyenLocal() {
        return adyenLocal;
    }

    @Override
    public Tim getTim() {
        return tim;
    }

    @Override
    public Elavon getElavon() {
        return elavon;
    }

    @Override
    public Nepting getNepting() {
        return nepting;
    }

    @Override
    public ValreFen getValreFen() {
        return valrefen;
    }

    public String getDeviceID() {
        return this.configuration.getDeviceID();
    }

    @Override
    public PrinterUtils getPrinterUtils() {
        return printerUtils;
    }

    @Override
    public Orientation getOrientationHandler() { return orientationHandler; }

    @Override
    public void subscribeToPushNotifications(final String channel) {
        // Does nothing when no pusher instance id was configured.
        if (notificationChannel != null) {
            notificationChannel.subscribe(channel);
        }
    }

    @Override
    public void clearPushNotificationSubscription() {
        if (notificationChannel != null) {
            notificationChannel.clearSubscriptions();
        }
    }

    @Override
    public void saveTimezone(String timezone) {
        // The timezone is saved to settings even when there is no notification manager, so a
        // manager built by a later onCreate receives it.
        if (notificationChannel != null) {
            this.notificationChannel.setTimezone(timezone);
        }
        // saving timezone.
        settingsManager.saveTimezone(timezone);
    }

    @Override
    public void saveTranslations(String translations) {
        // Stored first so a later onCreate loads the same translations, then applied to I18n at
        // once.
        settingsManager.saveTranslations(translations);
        I18n.setTranslations(translations);
    }

    @Override
    public void saveWebSettings(String webSettings) throws Exception {
        // Order matters: the settings are stored, the configuration re-reads them through
        // useWebSettings, and only then does onSettingsChange rebuild the handlers from the
        // refreshed configuration. An exception from updateSettings stops the remaining steps and
        // reaches the caller.
        settingsManager.updateSettings(webSettings);
        this.configuration.useWebSettings();
        onSettingsChange();
    }

    // Return the JSON stored in settingsManager.
    @Override
    public String getWebSettings() {
        return settingsManager.getJSONSettings();
    }

    private void onSettingsChange() {
        // run setup payments.
        if (configuration.getIsZalsavel()) {

            // Unlike onCreate, each branch here sets its handler to null when the flag is off, so
            // a provider removed in the new settings loses its handler.
            WebSettings settings = this.configuration.getWebSettings();
            zalsaVel = new ZalsaVel(this,
                    settings.getPayment().getZalsaVelSuccessHandler(),
                    settings.getPayment().getZalsaVelErrorHandler(),
                    this);
        } else {
            zalsaVel=null;
        }

        if (configuration.getIsTim()) {
            WebSettings settings = this.configuration.getWebSettings();
            tim = new Tim(this,
                    this,
                    settings.getPayment().getTimSuccessHandler(),
                    settings.getPayment().getTimErrorHandler(),
                    settings.getPayment().getTimStatusHandler(),
                    settings.getPayment().getMerchantId(),
                    settings.getPayment().getTerminalId(),
                    settings.getPayment().getTerminalIp());
        } else {
            tim = null;
        }
        if (configuration.getIsNepting()) {
            WebSettings settings = this.configuration.getWebSettings();
            nepting = new Nepting(this,
                    this,
                    settings.getPayment().getMerchantId(),
                    settings.getPayment().getPaymentProviderUrl());
        } else {
            nepting=null;
        }

        if (configuration.getIsValreFen()) {
            WebSettings settings = this.configuration.getWebSettings();
            if (configuration.getIsValreFen() && valrefen != null && valrefen.isLibraryInitialized) {
                // An open ValreFen lane is closed and its cached credentials and config cleared
                // before the replacement is built; a failed close is only printed and the rebuild
                // still goes ahead.
                if (this.valrefen.configManager.getFccGeneralConfig().exists() && ValreFen.singleLaneManager.isOpen()) {

                    ValreFen.singleLaneManager.clearDeviceManagementCredentials();
                    this.valrefen.configManager.getFccGeneralConfig().clearCachedValues();
                    try {
                        ValreFen.singleLaneManager.getDriver().closeLane();
                    } catch (PoiLibFailureException e) {
                        System.out.println("error while closing lane");
                    }
                }
            }
            // runOnUiThread runs the block at once when called on the UI thread and posts it
            // otherwise, so from another thread valrefen can still hold the previous handler when
            // this method returns.
            runOnUiThread(() -> {
                this.valrefen = new ValreFen(this,
                        this,
                        settings.getPayment().getTerminalId(),
                        settings.getPayment().getStoreId(),
                        settings.getPayment().getMerchantId(),
                        settings.getPayment().getPaymentProviderUrl(),
                        settings.getPayment().getPaymentExtra(),
                        this.configuration.getDeviceID(),
                        true);
            });
        } else {
            // ValreFen switched off in the new settings leaves no handler, so the lifecycle checks
            // above skip it.
            this.valrefen = null;
        }

        if (configuration.getIsAdyenLocal()) {
            WebSettings settings = this.configuration.getWebSettings();
            adyenLocal = new AdyenLocal(this,
                    this,
                    settings.getPayment().getTerminalId(),
                    this.configuration.getEnv()
            );
        } else {
            adyenLocal = null;
        }

        if (configuration.getIsElavon()) {
            WebSettings settings = this.configuration.getWebSettings();
            elavon = new Elavon(this,
                    this,
                    settings.getPayment().getMerchantId(),
                    this.configuration.getEnv(),
                    this.configuration.getDeviceID());
        } else {
            elavon=null;
        }
    }

    private void launchWebApp() {
        // Keeps the display awake while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void printCustomerReceipt(JSONObject textToPrint) throws Exception {
        // Runs on the calling thread, so a missing printer target throws MissingPrinterException
        // before any job is queued.
        setupPrinter();

        // Get instance of print thread pool executer
        ExecutorService printingExecutor = ThreadManager.getPrintingExecutor();

        // The job runs later on the printing executor and reads printObj when it runs; a failure
        // is wrapped in a RuntimeException, which submit keeps in the returned Future, and that
        // Future is not read here.
        printingExecutor.submit(() -> {
            try {
                printObj.print(textToPrint);

                // print obj null check
                if (printObj != null) {
                    printObj.debugThreads();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void runKickDrawer() throws Exception {
        // Same flow as printCustomerReceipt, but the queued job opens the drawer through the
        // shared printer instead of printing.
        setupPrinter();

        // Get instance of print thread pool executer
        ExecutorService printingExecutor = ThreadManager.getPrintingExecutor();

        printingExecutor.submit(() -> {
            try {
                printObj.openDrawer();

                // print obj null check
                if (printObj != null) {
                    printObj.debugThreads();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void setupPrinter() throws Exception {
        // Get the printer that is setup in the settings
        WebSettings webSettings = this.settingsManager.getWebSettings();
        WebSettings.PrinterSettings printerSettings = webSettings.getPrinter();

        // Check if the printer exists in the settings
        String printerTarget = printerSettings.getTarget();
        // A null and an empty target both count as no printer.
        if (printerTarget == null || Objects.equals(printerTarget, "")) {
            throw new MissingPrinterException();
        }

        // If printerSettings change we need to delete the printer
        if (printObj != null && !Objects.equals(printObj.printerData.getTarget(), printerSettings.getTarget())) {
            printObj.disconnectPrinter();
            printObj = null;
        }

        if (printObj == null) {
            printObj = new Printing(BaseActivity.this, printerSettings, this, localStorage, this.configuration);
        } else {
            printObj.setPrinterData(printerSettings);
        }

        // Always make sure that the pending UUIDs are cleared when printing!
        printObj.resetUUIDs();
    }

    /**
     * Called by setPosVersion with configuration.getUrl() when the POS version changes.
     */
    public abstract void loadUrl(final String url);


    /**
     * restartApplication delegates to this.
     */
    public abstract void reloadWebView();

    @SuppressLint("HardwareIds")
    private void setDeviceId() {
        // Stays "UNKNOWN" for phone types other than CDMA and GSM, or when reading the id throws.
        String deviceId = "UNKNOWN";
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Looked up here when onCreate ran before READ_PHONE_STATE was granted.
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            }
            try {
                // CDMA phones report the MEID and GSM phones the IMEI; the exception is swallowed,
                // so a failed read leaves "UNKNOWN".
                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    deviceId = telephonyManager.getMeid();
                } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    deviceId = telephonyManager.getImei();
                }
            }catch (Exception ignored) {
            }
            // The id is reported as deviceID inside an "App Start" action; nothing is reported
            // when the permission is missing.
            DynatraceWrapper.getInstance()
                    .enterAction("App Start")
                    .reportValue("deviceID", deviceId)
                    .leaveAction();
        }
    }

    protected Properties createAppProperties() {
        Properties properties = new Properties();
        try {
            // The bundled asset supplies the base values; try-with-resources closes the stream
            // even if load fails.
            try (InputStream in = getAssets().open("kioskLive.properties")) {
                properties.load(in);
            }
            Storage storage = new Storage(this);
            // A non-empty domain saved under temp/domain replaces the bundled one.
            String savedDomain = storage.loadString("temp/domain");
            if (savedDomain != null && !savedDomain.isEmpty()) {
                properties.setProperty("domain", savedDomain);
            } else {
                // buildDomain is empty, so the ternary writes the bundled domain back unchanged.
                String buildDomain = "";
                properties.setProperty("domain", buildDomain.isEmpty() ? properties.getProperty("domain") : buildDomain);
            }
            // Set after loading, so it replaces any versionname the asset holds.
            properties.put("versionname", "5.75.0");
        } catch (IOException e) {
            // The IOException is only printed, and the properties read so far are returned, which
            // may be none at all.
            e.printStackTrace();
        }
        return properties;
    }

    @Override
    public void triggerPostPrintingJS(String responseJS, boolean showToast, String toastMessage) {
        // Forwards the script and the toast options unchanged to evaluateJavascript.
        this.evaluateJavascript(responseJS, showToast, toastMessage);
    }

    @Override
    public abstract void setZoomLevel(float delta, float upper);

    @Override
    public void exitApp() {
        // Finishes this activity and those below it in the task that share its affinity.
        finishAffinity();
    }

    @Override
    public void openWifiSettings() {
        Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Started only when some activity can handle the Wi-Fi settings intent, so on a device
        // without one nothing happens instead of startActivity throwing.
        if (wifiSettings.resolveActivity(getPackageManager()) != null) {
            startActivity(wifiSettings);
        }
    }


    @Override
    public void playSound(String soundName) {
        // A null or empty name plays the default sound instead.
        if (soundName != null && !Objects.equals(soundName, "")) {
            SoundManager.playSound(soundName);
        } else {
            SoundManager.playDefaultSound(this);
        }
    }

    @Override
    public String getAppData() throws Exception {
        // The capability flags and the accessibility value are constants, while the versions,
        // device details and offline version are read on each call.
        JSONObject json = new JSONObject();

        json.put( "appVersion", this.configuration.getVersionName());
        json.put( "sdkVersion", Build.VERSION.SDK_INT);
        // Manufacturer and lower-cased model are joined by one space.
        json.put( "deviceName", Build.MANUFACTURER + " " + Build.MODEL.toLowerCase());
        json.put( "deviceID", this.configuration.getDeviceID());
        json.put( "offlineVersion", this.offlineManager.getOfflineVersion());
        json.put( "webviewZoom", true);
        json.put( "accessibility", "v1");
        json.put( "exitApp", true);
        json.put( "wifiSettings", true);
        return json.toString();
    }

    @Override
    public void restartApplication() {
        // Only the WebView is reloaded through the subclass; the activity is not recreated.
        this.reloadWebView();
    }

    @Override
    public abstract void setOfflineStatus(Boolean isOffline);

}
