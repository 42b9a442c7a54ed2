/*
 * Data holder for device settings, shaped for Jackson: every field has a plain getter and setter,
 * and @JsonProperty fixes the JSON names where derived ones would differ. WebSettings groups a
 * PaymentSettings, a PrinterSettings and three strings. Configuration copies the payment flags and
 * the device ID out of it. Nothing here validates input; values are stored as given.
 */
package vmos.vitamojo.common.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class WebSettings {

    /**
     * Starts null; a WebSettings without a payment object makes Configuration.useWebSettings throw
     * NullPointerException.
     */
    private PaymentSettings payment;
    /**
     * Starts null, so callers must check it before calling toMap.
     */
    private PrinterSettings printer;
    /**
     * Configuration fills this with a random UUID when it is null or empty.
     */
    private String deviceID;
    /**
     * flipCamera and orientation are free strings with no default and no check here.
     */
    private String flipCamera;
    private String orientation;

    /**
     * Replacing payment does not change flags already copied into a Configuration until that
     * Configuration runs useWebSettings again.
     */
    public void setPayment(PaymentSettings payment) {
        this.payment = payment;
    }

    public void setPrinter(PrinterSettings printer) {
        this.printer = printer;
    }

    /**
     * Configuration uses this setter to store a generated ID on the object.
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setFlipCamera(String flipCamera) {
        this.flipCamera = flipCamera;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public PaymentSettings getPayment() {
        return payment;
    }

    public PrinterSettings getPrinter() {
        return printer;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getFlipCamera() {
        return flipCamera;
    }

    public String getOrientation() {
        return orientation;
    }

    /**
     * Payment options. Boolean flags default to false and strings to "", so keys absent from input
     * keep these values. Several flags may be true at once, because nothing here enforces a single
     * choice.
     */
    public static class PaymentSettings {
        /**
         * Boxed Boolean, so a setter call with null replaces the false default, and the getter
         * then returns null.
         */
        private Boolean isAdyen = false;
        private Boolean isPaymentSense = false;
        private Boolean isZalsaVel = false;
        private Boolean isNepting = false;
        private Boolean isValreFen = false;
        private Boolean isElavon = false;
        private Boolean isTim = false;
        private Boolean isAdyenLocal = false;

        /**
         * IDs and addresses default to "", so an unset one reads as empty rather than null;
         * nothing checks their format.
         */
        private String adyenId = "";
        private String terminalId = "";
        private String storeId = "";
        private String merchantId = "";
        private String terminalIp = "";
        private String paymentSenseId = "";
        private String paymentProviderUrl = "";
        /**
         * useWebSettings copies paymentProviderUrl and paymentExtra into Configuration, along with
         * all eight flags.
         */
        private String paymentExtra = "";
        /**
         * Jackson would derive the name zalsavelSuccessHandler from the getter, so this annotation
         * keeps the JSON key matching the field name. The error handler below needs it for the
         * same reason.
         */
        @JsonProperty("zalsaVelSuccessHandler")
        private String zalsaVelSuccessHandler = "";
        @JsonProperty("zalsaVelErrorHandler")
        private String zalsaVelErrorHandler = "";
        /**
         * The tim handler names default to their own JSON keys, unlike the zalsaVel ones, which
         * default to "".
         */
        @JsonProperty("timSuccessHandler")
        private String timSuccessHandler = "timSuccessHandler";
        @JsonProperty("timErrorHandler")
        private String timErrorHandler = "timErrorHandler";
        @JsonProperty("timStatusHandler")
        private String timStatusHandler = "timStatusHandler";
        private String meta = "";

        /**
         * The getIsX and setIsX pairs give Jackson the property name isX; for example, getIsAdyen
         * maps to "isAdyen", matching the field.
         */
        public Boolean getIsAdyen() {
            return isAdyen;
        }

        public Boolean getIsPaymentSense() {
            return isPaymentSense;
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

        public Boolean getIsZalsaVel() {
            return isZalsaVel;
        }

        public Boolean getIsTim() {
            return isTim;
        }
        public Boolean getIsAdyenLocal() {
            return isAdyenLocal;
        }

        public String getPaymentSenseId() {
            return paymentSenseId;
        }

        public String getAdyenId() {
            return adyenId;
        }

        /**
         * Empty by default, so callers get "" rather than null when no handler name is set.
         */
        public String getZalsaVelSuccessHandler() {
            return zalsaVelSuccessHandler;
        }

        public String getZalsaVelErrorHandler() {
            return zalsaVelErrorHandler;
        }

        public String getMeta() {
            return meta;
        }

        public void setIsAdyen(Boolean adyen) {
            isAdyen = adyen;
        }

        public void setIsZalsaVel(Boolean isZalsaVel) {
            this.isZalsaVel = isZalsaVel;
        }

        public String getTimSuccessHandler() {
            return timSuccessHandler;
        }

        public String getTimErrorHandler() {
            return timErrorHandler;
        }

        public String getTimStatusHandler() {
            return timStatusHandler;
        }

        public void setIsTim(Boolean isTim) {
            this.isTim = isTim;
        }
        public void setIsAdyenLocal(Boolean adyenLocal) {
            isAdyenLocal = adyenLocal;
        }

        public String getTerminalId() { return terminalId; }

        public String getStoreId() { return storeId; }

        public String getMerchantId() { return merchantId; }

        public String getPaymentProviderUrl() { return paymentProviderUrl; }

        public String getPaymentExtra() { return paymentExtra; }

        public String getTerminalIp() { return terminalIp; }

        /**
         * These setters can replace the tim defaults with any string, including "" or null, and
         * nothing restores the default afterwards.
         */
        public void setTimSuccessHandler(String timSuccessHandler) {
            this.timSuccessHandler = timSuccessHandler;
        }

        public void setTimErrorHandler(String timErrorHandler) {
            this.timErrorHandler = timErrorHandler;
        }

        public void setTimStatusHandler(String timStatusHandler) {
            this.timStatusHandler = timStatusHandler;
        }

        public void setZalsaVelSuccessHandler(String zalsaVelSuccessHandler) {
            this.zalsaVelSuccessHandler = zalsaVelSuccessHandler;
        }

        public void setZalsaVelErrorHandler(String zalsaVelErrorHandler) {
            this.zalsaVelErrorHandler = zalsaVelErrorHandler;
        }

        public void setIsPaymentSense(Boolean isPaymentSense) {
            this.isPaymentSense = isPaymentSense;
        }

        public void setPaymentSenseId(String paymentSenseId) {
            this.paymentSenseId = paymentSenseId;
        }

        public void setAdyenId(String adyenId) {
            this.adyenId = adyenId;
        }

        public void setTerminalId(String terminalId) {
            this.terminalId = terminalId;
        }

        public void setStoreId(String storeId) {
            this.storeId = storeId;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setPaymentProviderUrl(String paymentProviderUrl) {
            this.paymentProviderUrl = paymentProviderUrl;
        }

        public void setPaymentExtra(String paymentExtra) {
            this.paymentExtra = paymentExtra;
        }

        public void setTerminalIp(String terminalIp) {
            this.terminalIp = terminalIp;
        }

        public void setMeta(String meta) {
            this.meta = meta;
        }

        public void setIsNepting(Boolean isNepting) {
            this.isNepting = isNepting;
        }

        public void setIsValreFen(Boolean isValreFen) {
            this.isValreFen = isValreFen;
        }

        public void setIsElavon(Boolean isElavon) {
            this.isElavon = isElavon;
        }
    }

    /**
     * Printer selection; all three fields start null, unlike the defaults in PaymentSettings.
     */
    public static class PrinterSettings {
        private String name;
        private String target;
        private String ipAddress;

        public String getName() {
            return name;
        }

        public String getTarget() {
            return target;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        /**
         * Builds a new HashMap on every call, with mixed-case keys "Target", "PrinterName" and
         * "ipAddress". Unset fields appear as null values: with only target "t" set, the map is
         * {Target=t, PrinterName=null, ipAddress=null}. Changing the map does not change these
         * settings.
         */
        public Map<String, String> toMap() {
            Map<String, String> map = new HashMap<>();
            map.put("Target", target);
            map.put("PrinterName", name);
            map.put("ipAddress", ipAddress);
            return map;
        }
    }
}
