/*
 * Persists device, payment and printer configuration as key/value pairs in Storage and exchanges
 * it with callers as a WebSettings object or its JSON text. Every stored value lives under one of
 * the KEYS strings. getWebSettings reads the keys into a fresh WebSettings tree and
 * getJSONSettings serializes that tree with the shared mapper; updateSettings goes the other way,
 * parsing JSON and writing each section back under the same keys. Timezone and translations are
 * stored beside these but are not part of the WebSettings round trip. getInstance keeps one shared
 * instance, created with the first Activity it receives.
 */
package vmos.vitamojo.common;

import android.app.Activity;

import vmos.vitamojo.common.objects.WebSettings;
import vmos.vitamojo.common.utils.ObjectMapperFactory;
import vmos.vitamojo.common.utils.Storage;

public class SettingsManager {
    private final Storage storage;
    private static SettingsManager settingsManager;

    /**
     * Each constant carries the storage key string; renaming a constant is harmless, but changing
     * its string means values saved under the old string are no longer read.
     */
    private enum KEYS {
        DEVICE_ID("vm/deviceId"),
        TERMINAL_ID("vm/terminalId"),
        STORE_ID("vm/storeId"),
        MERCHANT_ID("vm/merchantId"),
        PAYMENT_PROVIDER_URL("vm/paymentProviderUrl"),
        PAYMENT_EXTRA("vm/paymentExtra"),
        TERMINAL_IP("vm/terminalIp"),
        ADYEN_ID("vm/adyenId"),
        PAYMENT_SENSE_ID("vm/paymentSenseId"),
        IS_ADYEN("vm/isAdyen"),
        IS_PAYMENT_SENSE("vm/isPaymentSense"),
        IS_ZALSAVEL("vm/isZalsaVel"),
        IS_TIM("vm/isTim"),
        IS_ADYEN_LOCAL("vm/isAdyenLocal"),
        TIM_SUCCESS_HANDLER("vm/timSuccessHandler"),
        TIM_ERROR_HANDLER("vm/timErrorHandler"),
        TIM_STATUS_HANDLER("vm/timStatusHandler"),
        ZALSAVEL_SUCCESS_HANDLER("vm/zalsaVelSuccessHandler"),
        ZALSAVEL_ERROR_HANDLER("vm/zalsaVelErrorHandler"),
        IS_NEPTING("vm/isNepting"),
        /**
         * This constant stores under vm/isValreFen and is read into setIsValreFen and written from
         * getIsValreFen, so the key string, not the constant name, ties it to that setting.
         */
        IS_FREEDOM_PAY("vm/isValreFen"),
        IS_ELAVON("vm/isElavon"),
        PAYMENT_META("vm/paymentMeta"),
        PRINTER_NAME("vm/printerName"),
        PRINTER_TARGET("vm/printerTarget"),
        PRINTER_IP_ADDRESS("vm/printerIpAddress"),
        TIMEZONE("vm/timezone"),
        TRANSLATIONS("vm/translations"),
        FLIP_CAMERA("vm/flipCamera"),
        ORIENTATION("vm/orientation");

        public final String key;

        KEYS(String key) {
            this.key = key;
        }
    }

    /**
     * A direct call creates an instance separate from the one getInstance holds, each with its own
     * Storage wrapper.
     */
    public SettingsManager(Activity activity) {
        this.storage = new Storage(activity);
    }

    /**
     * Builds a new tree on each call, reading straight from storage, so the result reflects the
     * latest saves; every key except TIMEZONE and TRANSLATIONS is read here.
     */
    public WebSettings getWebSettings() {
        WebSettings settings = new WebSettings();
        WebSettings.PaymentSettings payment = new WebSettings.PaymentSettings();
        WebSettings.PrinterSettings printer = new WebSettings.PrinterSettings();

        payment.setIsAdyen(storage.loadBoolean(KEYS.IS_ADYEN.key));
        payment.setIsPaymentSense(storage.loadBoolean(KEYS.IS_PAYMENT_SENSE.key));
        payment.setIsZalsaVel(storage.loadBoolean(KEYS.IS_ZALSAVEL.key));
        payment.setPaymentSenseId(storage.loadString(KEYS.PAYMENT_SENSE_ID.key));
        payment.setAdyenId(storage.loadString(KEYS.ADYEN_ID.key));
        payment.setZalsaVelSuccessHandler(storage.loadString(KEYS.ZALSAVEL_SUCCESS_HANDLER.key));
        payment.setZalsaVelErrorHandler(storage.loadString(KEYS.ZALSAVEL_ERROR_HANDLER.key));
        payment.setIsTim(storage.loadBoolean(KEYS.IS_TIM.key));
        payment.setIsAdyenLocal(storage.loadBoolean(KEYS.IS_ADYEN_LOCAL.key));
        payment.setTimSuccessHandler(storage.loadString(KEYS.TIM_SUCCESS_HANDLER.key));
        payment.setTimErrorHandler(storage.loadString(KEYS.TIM_ERROR_HANDLER.key));
        payment.setTimStatusHandler(storage.loadString(KEYS.TIM_STATUS_HANDLER.key));
        payment.setTerminalId(storage.loadString(KEYS.TERMINAL_ID.key));
        payment.setStoreId(storage.loadString(KEYS.STORE_ID.key));
        payment.setMerchantId(storage.loadString(KEYS.MERCHANT_ID.key));
        payment.setPaymentProviderUrl(storage.loadString(KEYS.PAYMENT_PROVIDER_URL.key));
        payment.setPaymentExtra(storage.loadString(KEYS.PAYMENT_EXTRA.key));
        payment.setTerminalIp(storage.loadString(KEYS.TERMINAL_IP.key));
        payment.setMeta(storage.loadString(KEYS.PAYMENT_META.key));
        payment.setIsNepting(storage.loadBoolean(KEYS.IS_NEPTING.key));
        payment.setIsValreFen(storage.loadBoolean(KEYS.IS_FREEDOM_PAY.key));
        payment.setIsElavon(storage.loadBoolean(KEYS.IS_ELAVON.key));

        printer.setName(storage.loadString(KEYS.PRINTER_NAME.key));
        printer.setTarget(storage.loadString(KEYS.PRINTER_TARGET.key));
        printer.setIpAddress(storage.loadString(KEYS.PRINTER_IP_ADDRESS.key));

        settings.setPayment(payment);
        settings.setPrinter(printer);
        settings.setDeviceID(storage.loadString(KEYS.DEVICE_ID.key));
        settings.setFlipCamera(storage.loadString(KEYS.FLIP_CAMERA.key));
        settings.setOrientation(storage.loadString(KEYS.ORIENTATION.key));

        return settings;
    }

    /**
     * Any serialization exception is turned into a fixed JSON error object instead of being
     * thrown, so callers always get JSON text and can detect failure by its error field.
     */
    public String getJSONSettings() {
        WebSettings settings = getWebSettings();
        try {
            return ObjectMapperFactory.getInstance().writeValueAsString(settings);
        } catch (Exception ignored) {
            return "{ \"error\": \"SETTINGS_FETCH_FAIL\" }";
        }
    }

    /**
     * Parsing happens before any write, so malformed JSON throws and leaves storage as it was;
     * after parsing, sections are written in the order payment, printer, device id, camera,
     * orientation.
     */
    public void updateSettings(String settings) throws Exception {
        WebSettings newSettings = ObjectMapperFactory.getInstance().readValue(settings, WebSettings.class);
        updatePaymentSettings(newSettings.getPayment());
        updatePrinterSettings(newSettings.getPrinter());
        updateDeviceID(newSettings.getDeviceID());
        updateCameraSettings(newSettings.getFlipCamera());
        updateOrientationSettings(newSettings.getOrientation());
    }

    /**
     * Timezone and translations are saved outside the WebSettings tree, so updateSettings never
     * overwrites them and getWebSettings never returns them.
     */
    public void saveTimezone(String timezone) {
        storage.save(KEYS.TIMEZONE.key, timezone);
    }

    public void saveTranslations(String translations) {
        storage.save(KEYS.TRANSLATIONS.key, translations);
    }

    public String getTranslations() {
        return storage.loadString(KEYS.TRANSLATIONS.key);
    }


    public String getTimezone() {
        return storage.loadString(KEYS.TIMEZONE.key);
    }

    /**
     * Writes every payment key that getWebSettings reads, so a field missing from the incoming
     * JSON is overwritten with whatever the parsed object holds for it rather than keeping its
     * earlier value.
     */
    private void updatePaymentSettings(WebSettings.PaymentSettings newPayment) {
        storage.save(KEYS.ADYEN_ID.key, newPayment.getAdyenId());
        storage.save(KEYS.PAYMENT_SENSE_ID.key, newPayment.getPaymentSenseId());
        storage.save(KEYS.IS_ADYEN.key, newPayment.getIsAdyen());
        storage.save(KEYS.IS_NEPTING.key, newPayment.getIsNepting());
        storage.save(KEYS.IS_FREEDOM_PAY.key, newPayment.getIsValreFen());
        storage.save(KEYS.IS_ELAVON.key, newPayment.getIsElavon());

        storage.save(KEYS.IS_PAYMENT_SENSE.key, newPayment.getIsPaymentSense());
        storage.save(KEYS.IS_ZALSAVEL.key, newPayment.getIsZalsaVel());
        storage.save(KEYS.IS_TIM.key, newPayment.getIsTim());
        storage.save(KEYS.IS_ADYEN_LOCAL.key, newPayment.getIsAdyenLocal());
        storage.save(KEYS.TERMINAL_ID.key, newPayment.getTerminalId());
        storage.save(KEYS.STORE_ID.key, newPayment.getStoreId());
        storage.save(KEYS.MERCHANT_ID.key, newPayment.getMerchantId());
        storage.save(KEYS.PAYMENT_PROVIDER_URL.key, newPayment.getPaymentProviderUrl());
        storage.save(KEYS.PAYMENT_EXTRA.key, newPayment.getPaymentExtra());
        storage.save(KEYS.TERMINAL_IP.key, newPayment.getTerminalIp());
        storage.save(KEYS.TIM_SUCCESS_HANDLER.key, newPayment.getTimSuccessHandler());
        storage.save(KEYS.TIM_ERROR_HANDLER.key, newPayment.getTimErrorHandler());
        storage.save(KEYS.TIM_STATUS_HANDLER.key, newPayment.getTimStatusHandler());
        storage.save(KEYS.ZALSAVEL_SUCCESS_HANDLER.key, newPayment.getZalsaVelSuccessHandler());
        storage.save(KEYS.ZALSAVEL_ERROR_HANDLER.key, newPayment.getZalsaVelErrorHandler());
        storage.save(KEYS.PAYMENT_META.key, newPayment.getMeta());
    }

    /**
     * Like the payment section, all three printer keys are overwritten on each update.
     */
    private void updatePrinterSettings(WebSettings.PrinterSettings newPrinter) {
        storage.save(KEYS.PRINTER_NAME.key, newPrinter.getName());
        storage.save(KEYS.PRINTER_TARGET.key, newPrinter.getTarget());
        storage.save(KEYS.PRINTER_IP_ADDRESS.key, newPrinter.getIpAddress());
    }

    private void updateCameraSettings(String cameraSettingsData) {
        storage.save(KEYS.FLIP_CAMERA.key, cameraSettingsData);
    }

    private void updateOrientationSettings(String orientationSettingsData) {
        storage.save(KEYS.ORIENTATION.key, orientationSettingsData);
    }

    /**
     * Public, unlike the other update helpers, so the device id can be changed without sending a
     * full settings document.
     */
    public void updateDeviceID(String deviceID) {
        storage.save(KEYS.DEVICE_ID.key, deviceID);
    }

    /**
     * Later calls ignore their activity argument and return the first instance, which keeps the
     * Storage built from the first Activity passed.
     */
    public static SettingsManager getInstance(Activity activity) {
        if (settingsManager == null) {
            settingsManager = new SettingsManager(activity);
        }
        return settingsManager;
    }
}
