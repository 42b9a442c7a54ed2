/*
 * Holds app settings read once from a Properties file, plus payment flags and a device ID copied
 * from the SettingsManager's WebSettings. Every property value is fixed at construction except
 * domain, which setDomain can replace and getUrl reads live. The payment flags are a snapshot
 * taken by useWebSettings, which the constructor runs last and which can be called again to
 * refresh them. getWebSettings, by contrast, fetches the current settings on every call.
 */
package vmos.vitamojo.common.objects;

import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import vmos.vitamojo.common.SettingsManager;
import vmos.vitamojo.common.utils.webView.PosVersionManager;

public class Configuration {
    /**
     * Read only through getProperty, and only the constructor calls that.
     */
    private final Properties prop;
    private final SettingsManager settingsManager;

    private String domain;
    private final String env;
    private final String appCenterSecret;
    private final String pusherInstanceId;
    private final String versionName;
    private final String appType;
    private final String dynatraceJsUrl;
    private final String offlineVersionCheckUrl;
    private final String offlineLinkUrl;
    private final String configHostUrl;
    private final PosVersionManager posVersionManager;
    private final String dynatraceLogsRequestUrl;

    /**
     * Boxed Booleans copied from PaymentSettings; they are null until useWebSettings runs, and
     * they stay null if the payment settings hold null.
     */
    private Boolean isZalsavel;
    private Boolean isNepting;
    private Boolean isValreFen;
    private Boolean isElavon;
    private Boolean isPaymentSense;
    private Boolean isTim;
    private Boolean isAdyenLocal;
    private Boolean isAdyen;
    private String paymentProviderUrl;
    private String paymentExtra;


    private String deviceID;


    public Configuration(Properties prop, SettingsManager settingsManager, PosVersionManager posVersionManager) {
        this.prop = prop;
        this.settingsManager = settingsManager;

        domain = getProperty("domain");
        env = getProperty("env");
        appCenterSecret = getProperty("appCenterSecret");
        pusherInstanceId = getProperty("pusherInstanceId");
        versionName = getProperty("versionName");
        appType = getProperty("appType");
        dynatraceJsUrl = getProperty("dynatraceJsUrl");
        offlineVersionCheckUrl = getProperty("offlineVersionCheckUrl");
        offlineLinkUrl = getProperty("offlineLinkUrl");
        configHostUrl = getProperty("configHostUrl");
        this.posVersionManager = posVersionManager;
        // This key is written all lowercase unlike the others, but getProperty lowercases every
        // key, so it is looked up the same way.
        dynatraceLogsRequestUrl = getProperty("dynatracelogurl");

        // Runs after settingsManager is assigned, because it reads the settings through it.
        useWebSettings();
    }

    public String getEnv() {
        return this.env;
    }
    public String getDynatraceLogsRequestUrl() {
        return this.dynatraceLogsRequestUrl;
    }
    public String getAppCenterSecret() {return this.appCenterSecret; }

    public Boolean getIsZalsavel() {
        return isZalsavel;
    }

    public Boolean getIsNepting() {
        return isNepting;
    }

    public Boolean getIsValreFen() {
        return isValreFen;
    }

    public Boolean getIsElavon() {
        return isElavon;
    }

    public Boolean getIsTim() {
        return isTim;
    }

    public Boolean getIsAdyenLocal() {
        return isAdyenLocal;
    }

    public Boolean getAdyen() {
        return isAdyen;
    }

    public String getPaymentProviderUrl() {
        return paymentProviderUrl;
    }

    public String getPaymentExtra() {
        return paymentExtra;
    }

    public Boolean getPaymentSense() {
        return isPaymentSense;
    }

    public String getPusherInstanceId() {
        return this.pusherInstanceId;
    }

    public WebSettings getWebSettings() {
        return this.settingsManager.getWebSettings();
    }

    public String getAppType() {
        return this.appType;
    }

    public String getUrl() {
        // Example with domain "d": a pos app with version "2" gives "d/pos2/", any other version
        // gives "d/pos/", and any other or null appType gives "d" unchanged.
        if (Objects.equals(this.appType, "pos")) {
            if (Objects.equals(this.posVersionManager.getPosVersion(), "2")) {
                return this.domain + "/pos2/";
            }
            
            return this.domain + "/pos/";
        }
        return this.domain;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public String getOfflineVersionCheckUrl() {
        return offlineVersionCheckUrl;
    }

    public String getOfflineLinkUrl() {
        return offlineLinkUrl;
    }

    public String getConfigHostUrl() {
        return configHostUrl;
    }

    public Boolean isAppKioskType() {
        // Returns a non-null Boolean, and a null appType gives false.
        return Objects.equals(this.appType, "kiosk");
    }

    public String getDeviceID() {
        return this.deviceID;
    }

    public String getDynatraceJsUrl() {
        return this.dynatraceJsUrl;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void useWebSettings() {
        WebSettings webSettings = this.settingsManager.getWebSettings();
        // Requires getPayment() to be non-null, since WebSettings creates no PaymentSettings of
        // its own.
        isZalsavel = webSettings.getPayment().getIsZalsaVel();
        isAdyen = webSettings.getPayment().getIsAdyen();
        paymentProviderUrl = webSettings.getPayment().getPaymentProviderUrl();
        paymentExtra = webSettings.getPayment().getPaymentExtra();
        isPaymentSense = webSettings.getPayment().getIsPaymentSense();
        isNepting = webSettings.getPayment().getIsNepting();
        isValreFen = webSettings.getPayment().getIsValreFen();
        isElavon = webSettings.getPayment().getIsElavon();
        isTim = webSettings.getPayment().getIsTim();
        isAdyenLocal = webSettings.getPayment().getIsAdyenLocal();
        // A missing or empty ID is replaced with a random UUID, set on this WebSettings and passed
        // to updateDeviceID to be stored; an existing ID is kept as it is.
        if (webSettings.getDeviceID() == null || webSettings.getDeviceID().isEmpty()) {
            webSettings.setDeviceID(UUID.randomUUID().toString());
            this.settingsManager.updateDeviceID(webSettings.getDeviceID());
        }
        deviceID = webSettings.getDeviceID();
    }

    private String getProperty(String key){
        // Keys are lowercased before lookup, so the file must use lowercase keys:
        // "appCenterSecret" reads "appcentersecret". Values are trimmed, and a missing key gives
        // null, not "".
        String value = prop.getProperty(key.toLowerCase());
        if(value == null)
        { return null; }

        return value.trim();
    }
}
