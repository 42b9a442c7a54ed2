package vmos.vitamojo.common.payment;

import org.json.JSONObject;

import vmos.vitamojo.common.ScannerManager;
import vmos.vitamojo.common.payment.valrefen.ValreFen;
import vmos.vitamojo.common.printing.PrinterUtils;
import vmos.vitamojo.common.screenOrientation.Orientation;

/**
 * Native operations offered to the JavaScript runtime: payment terminals, printing, scanning,
 * orientation, settings, push notifications and app lifecycle. The getters hand out the handler
 * objects that scripts call into, such as the ZalsaVel instance.
 */
public interface JavaScriptRuntimeAction {
    void runKickDrawer() throws Exception;

    AdyenLocal getAdyenLocal();

    ValreFen getValreFen();

    Elavon getElavon();

    Nepting getNepting();

    Tim getTim();

    Orientation getOrientationHandler();

    void restartApplication();

    void setZoomLevel(float scaleX, float scaleY);

    void printCustomerReceipt(JSONObject jsonData) throws Exception;

    void setPosVersion(String version);

    void setOfflineStatus(Boolean status);

    ZalsaVel getZalsaVel();

    void saveTranslations(String json);

    void saveWebSettings(String text) throws Exception;

    String getAppData() throws Exception;

    String getWebSettings();

    void saveTimezone(String timezone);

    ScannerManager getScannerManager();

    PrinterUtils getPrinterUtils();

    void subscribeToPushNotifications(String userId);

    void clearPushNotificationSubscription();

    void exitApp();

    void playSound(String soundFilePath);

    void openWifiSettings();
}
