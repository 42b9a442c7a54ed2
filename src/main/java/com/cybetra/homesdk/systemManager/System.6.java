package com.cybetra.homesdk.systemManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

/**
 * Barcode reader, Wi-Fi, navigation bar, status bar, Play Protect and permission calls. Most calls
 * are token-checked through verifyToken and sent as Elo intents. Within this file the simple name
 * System refers to this class, not java.lang.System.
 */
public class System extends AccountManager {

  private static final String ACTION_SET_NAVIGATION_BAR = ACTION + "SET_NAVIGATION_BAR";
  private static final String ACTION_SET_HOME_BAR = ACTION + "SET_HOME_BAR";
  private static final String ACTION_ENABLE_BCR = ACTION + "ENABLE_BCR";
  private static final String ACTION_SCAN_BCR = ACTION + "SCAN_BCR";
  private static final String ACTION_SET_STATUS_BAR = ACTION + "SET_STATUS_BAR";
  private static final String ACTION_DISABLE_STATUSBAR = ACTION + "DISABLE_STATUSBAR";
  private static final String ACTION_DISABLE_STATUSBAR_INVISIBLE = ACTION + "DISABLE_STATUSBAR_INVISIBLE";
  private static final String ACTION_GRANT_ALL_PERMISSION = ACTION + "GRANT_ALL_PERMISSION";
  /**
   * The suffix itself starts with "ACTION_", so the full action carries that word twice. Changing
   * any suffix changes the action that is sent.
   */
  private static final String ACTION_AUTO_USB_PERMISSION = ACTION + "ACTION_AUTO_USB_PERMISSION";
  private static final String ACTION_SET_PLAYPROTECT = ACTION + "SET_PLAYPROTECT";
  private static final String ACTION_CHANGE_WIFI_STATE = ACTION + "CHANGE_WIFI_STATE";
  private static final String ACTION_GET_STATUSBAR = ACTION + "GET_STATUSBAR";

  /**
   * The legacy navigation bar path listens for this action.
   */
  private static final String RESPONSE_SET_HOME_BAR = ACTION + "RESPONSE_SET_HOME_BAR";

  private static final String ACTION_GET_PLAYPROTECT = ACTION + "GET_PLAYPROTECT";
  private static final String ACTION_GET_HOME_BAR = ACTION + "GET_HOME_BAR";
  private static final String ACTION_GET_NAVIGATION_BAR = ACTION + "GET_NAVIGATION_BAR";
  private static final String ACTION_GET_STATUS_BAR = ACTION + "GET_STATUS_BAR";
  private static final String ACTION_GET_GRANT_ALL_PERMISSION = ACTION + "GET_GRANT_ALL_PERMISSION";
  private static final String ACTION_SET_EDITOR_SHOW_OPTION = ACTION + "SET_EDITOR_SHOW_OPTION";
  private static final String ACTION_INSTALL_ALL_APP_PERMISSION =
      ACTION + "INSTALL_ALL_APP_PERMISSION";
  private static final String ACTION_SET_INSTALL_SPECIFIC_APP_PERMISSION =
      ACTION + "SET_INSTALL_SPECIFIC_APP_PERMISSION";
  private static final String ACTION_GET_INSTALL_SPECIFIC_APP_PERMISSION =
      ACTION + "GET_INSTALL_SPECIFIC_APP_PERMISSION";
  private static final String ACTION_SET_BLUETOOTH_PAIRING_CONFIRMATION =
      ACTION + "SET_BLUETOOTH_PAIRING_CONFIRMATION";
  private static final String ACTION_TOGGLE_USB_PERMS_POPUP = ACTION + "TOGGLE_USB_PERMS_POPUP";

  /**
   * Set only by the legacy navigation bar path, so that its response can reach the caller's
   * handler.
   */
  private Handler systemHandler;

  // Barcode reader:

  /**
   * Enables or disables the barcode reader.
   *
   * @param enable is true for enable; false for disable.
   */
  public void enableBCR(Context context, String token, boolean enable, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("enableBCR : " + enable);
          // Q Val and Q Perf devices address the Elo service directly by class name. Other
          // platforms get an ordered broadcast that reaches only receivers holding
          // elo.permission.ELO_SECURE, and the result is passed to systemListener.
          if (isQVal() || isQPerf()) {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_ENABLE_BCR);
            intent.putExtra("enable_BCR", enable);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, intent, handlers);
          } else {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_ENABLE_BCR);
            intent.putExtra("enable_BCR", enable);
            context.sendOrderedBroadcast(
                intent, "elo.permission.ELO_SECURE", systemListener, null, -1, null, null);
          }
        });
  }

  /**
   * Starts or stops a barcode scan.
   *
   * @param scan is true to scan; false otherwise.
   */
  public void scanBCR(Context context, String token, boolean scan, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("scanBCR : " + scan);
          // Same platform split as enableBCR: an explicit service on Q, an ordered
          // permission-guarded broadcast elsewhere.
          if (isQVal() || isQPerf()) {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_SCAN_BCR);
            intent.putExtra("scan_BCR", scan);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, intent, handlers);
          } else {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_SCAN_BCR);
            intent.putExtra("scan_BCR", scan);
            context.sendOrderedBroadcast(
                intent, "elo.permission.ELO_SECURE", systemListener, null, -1, null, null);
          }
        });
  }

  // Wi-Fi manager:
  /**
   * Changes the wifi state.
   *
   * @param state is true for on; false for off.
   */
  public void changeWifiState(Context context, String token, boolean state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("changeWifiState : " + state);
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_CHANGE_WIFI_STATE);
          intent.putExtra("wifistate", state);
          startService(context, intent, handlers);
        });
  }

  /**
   * packageName is not used, and no token is checked. The state is read straight from WifiManager,
   * which needs the ACCESS_WIFI_STATE permission.
   */
  public boolean getWifiState(Context context, String packageName) {
    WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    return wifiMgr.isWifiEnabled();
  }

  // Navigation bar:

  /**
   * Sets the state of navigation bar.
   *
   * @param state is true for visible; false for invisible.
   */
  public void setNavigationBar(
      Context context, String token, String state, Handler setNavigationBarHandler) {
    // Unlike most calls here, this method does not go through verifyToken; the token only travels
    // inside the intent. state must be non-null, because it is compared with equals.
    PrintLog.d("setNavigationBar : " + state);
    String isStandardAndroidMode = readSystemProperty("persist.sys.stdandroid");
    String deviceMode = readSystemProperty("persist.sys.devicemode");
    // A missing property becomes "", so a device without it counts as not standard Android and not
    // connect mode.
    isStandardAndroidMode = isStandardAndroidMode == null ? "" : isStandardAndroidMode;
    deviceMode = deviceMode == null ? "" : deviceMode;
    // The bar can be changed only in standard Android mode and only when the device mode is not
    // "connect". Every other combination gets 304.
    if (isStandardAndroidMode.equalsIgnoreCase("true") && !deviceMode.equalsIgnoreCase("connect")) {
      if (isQVal() || isQPerf()) {
        // Q devices take the visibility flag inverted: "true" (visible) is sent as IO_VISIBILITY
        // "false", and any other value, such as "false" or "TRUE", is sent as "true". The Oreo
        // branch below passes the value through unchanged.
        boolean statusBarMode = !state.equals("true");
        state = String.valueOf(statusBarMode);
        Log.d("SYSTEM API", "Set nav bar Android Q");
        final Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_HOME_BAR);
        intent.putExtra("IO_VISIBILITY", state);
        intent.putExtra("fromSDK", "true");
        startService(context, intent, setNavigationBarHandler);
      } else if (onOREOPlatformAndHigher()) {
        Log.d("SYSTEM API", "onOREOPlatformAndHigher ");
        final Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_NAVIGATION_BAR);
        intent.putExtra("IO_VISIBILITY", state);
        startService(context, intent, setNavigationBarHandler);
      } else {
        String propStr;
        String finalFlag = "false";
        // The legacy path inverts the state too. State "true" sends IO_VISIBILITY "false" and
        // expects persist.sys.disable.navigation to read "true". Any other state sends "true" and
        // expects "false".
        if (state.equals("true")) {
          state = "false";
          finalFlag = "true";
        } else {
          state = "true";
        }
        propStr = readSystemProperty("persist.sys.disable.navigation");
        // If the property already holds the target flag, the caller gets 304 and no broadcast is
        // sent.
        if (propStr.equalsIgnoreCase(finalFlag)) {
          // 304 is used both for "already set" and for an unsupported mode, so the text is what
          // tells them apart.
          sendMessage(setNavigationBarHandler, 304, "Already set to selected value");
          return;
        }
        Intent eloIntent = getEloIntentWithFlag(context, token, ACTION_SET_HOME_BAR);
        eloIntent.putExtra("IO_VISIBILITY", state);
        eloIntent.putExtra("FROM_SDK", "true");
        // The handler is stored in the field before sending so the response can be routed to it. A
        // second call before the reply arrives replaces it.
        systemHandler = setNavigationBarHandler;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RESPONSE_SET_HOME_BAR);
        // The receiver is registered for the response action before the broadcast goes out, so an
        // early reply is not missed. systemListener is also the ordered broadcast's final
        // receiver.
        context.registerReceiver(systemListener, intentFilter);
        context.sendOrderedBroadcast(
            eloIntent, "elo.permission.ELO_SECURE", systemListener, null, -1, null, null);
      }
    } else {
      Log.d("SYSTEM API", "Not Standard Android home mode.");
      sendMessage(
          setNavigationBarHandler,
          304,
          "Cannot set Navigation bar through the SDK in any of the CybeTra modes.");
    }
  }

  /**
   * Sets to enable or disable Play Protect feature.
   *
   * @param enable is true for enable; false for disable.
   */
  public void setPlayProtect(Context context, String token, String enable, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("setPlayProtect : " + enable);
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_PLAYPROTECT);
          intent.putExtra("PLAYPROTECT", enable);
          startService(context, intent, handlers);
        });
  }

  /**
   * Allows or disables the Use of External Storage(USB).
   *
   * @param enable is true for enable; false for disable.
   */
  public void autoAllowUSBPermission(
      Context context, String token, boolean enable, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("grantPermission : " + enable);
          // On non-Q platforms, enable is never put into the intent. The broadcast has no result
          // receiver. The 321 reply is built from the system property read right after sending.
          // Ordered broadcasts are delivered asynchronously, so the reported value can be the one
          // from before this call.
          if (!isQPerf() && !isQVal()) {
            context.sendOrderedBroadcast(
                getEloIntentWithFlag(context, token, ACTION_TOGGLE_USB_PERMS_POPUP),
                "elo.permission.ELO_SECURE",
                null,
                null,
                -1,
                null,
                null);
            registerInvalidActionReceiver(context, handlers);
            String responseMsg;
            String propStr = readSystemProperty("persist.sys.grantallpermission");
            Log.d("SYSTEM API", "propStr >> " + propStr);
            // An empty or "false" property reports "disabled". Any other value, such as "true" or
            // "1", reports "enabled".
            if (TextUtils.isEmpty(propStr) || propStr.equalsIgnoreCase("false")) {
              responseMsg = "disabled";
            } else {
              responseMsg = "enabled";
            }
            Log.d("SYSTEM API", "responseMsg set to " + responseMsg);
            sendMessage(handlers, 321, responseMsg);
          } else {
            Intent eloIntent;
            eloIntent = getEloIntentWithFlag(context, token, ACTION_AUTO_USB_PERMISSION);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            eloIntent.putExtra("AUTO_USB_PERMISSION", enable);
            Log.d("SYSTEM API", "autoAllowUSBPermission");
            startService(context, eloIntent, handlers);
          }
        });
  }

  public void getautoAllowUSBPermission(Context context, String token, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          // No intent is sent. The reply uses the same code, 321, as autoAllowUSBPermission, so
          // one handler can read both.
          sendMessage(handlers, 321, getUsbPermissionStatus());
        });
  }

  /**
   * Requests the state of the navigation bar; the result is delivered to the handler.
   */
  public void getNavigationBar(Context context, String token, Handler handlers) {
    // No verifyToken here either. On Q the request goes to the explicit service, and other
    // platforms use the plain get action.
    PrintLog.d("getNavigationBar");
    if (isQVal() || isQPerf()) {
      Intent eloIntent = getEloIntentWithFlag(context, token, ACTION_GET_HOME_BAR);
      eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
      Log.d("SYSTEM API", "Get navigation bar Android Q");
      startService(context, eloIntent, handlers);
    } else {
      // for other platform
      final Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_NAVIGATION_BAR);
      startService(context, intent, handlers);
    }
  }

  /** Checks if the Play Protect feature is enabled or not. */
  public void getPlayProtect(Context context, String token, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("getPlayProtect");
          Intent eloIntent = getEloIntentWithFlag(context, token, ACTION_GET_PLAYPROTECT);
          startService(context, eloIntent, handlers);
        });
  }

  /**
   * Sets the state of status bar.
   *
   * @param state is true for visible; false for invisible.
   */
  public void setStatusBar(Context context, String token, String state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("setStatusBar : " + state);
          Intent intent;
          String isStandardAndroidMode = readSystemProperty("persist.sys.stdandroid");
          isStandardAndroidMode = isStandardAndroidMode == null ? "" : isStandardAndroidMode;
          // Only the standard Android flag is checked here. The device mode is not consulted,
          // unlike setNavigationBar.
          if (isStandardAndroidMode.equalsIgnoreCase("true")) {
            if (isQPerf() || isQVal()) {
              Boolean mode = false;
              // equals is case-sensitive, so only the exact string "true" yields true. "TRUE",
              // "false", or any other value leaves mode false.
              if (state.equals("true")) {
                mode = true;
              } else if (state.equals("false")) {
                mode = false;
              }
              intent = getEloIntentWithFlag(context, token, ACTION_DISABLE_STATUSBAR);
              intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
              intent.putExtra("disable_statusbar", mode);
              Log.d("SYSTEM API", "Set status bar Android Q");
              startService(context, intent, handlers);
            } else {
              intent = getEloIntentWithFlag(context, token, ACTION_SET_STATUS_BAR);
              intent.putExtra("STATUS_BAR", state);
              startService(context, intent, handlers);
            }
          } else {
            Log.d("SYSTEM API", "Not Standard Android home mode.");
            sendMessage(
                handlers,
                305,
                "Cannot set Status bar through the SDK in any of the CybeTra modes except connect mode.");
          }
        });
  }

  /**
   * Sets the invisible status bar state in standard Android mode on Android Q Val and Q Perf
   * devices. Other platforms and modes get a 305 error code.
   *
   * @param state is true for visible; false for invisible.
   */
  public void setStatusBarInvisible(
      Context context, String token, String state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("setStatusBar : " + state);
          String isStandardAndroidMode = readSystemProperty("persist.sys.stdandroid");
          isStandardAndroidMode = isStandardAndroidMode == null ? "" : isStandardAndroidMode;
          if (isStandardAndroidMode.equalsIgnoreCase("true")) {
            if (isQPerf() || isQVal()) {
              Boolean mode = false;
              // Same mapping as setStatusBar: only the exact "true" gives true, and everything
              // else gives false.
              if (state.equals("true")) {
                mode = true;
              } else if (state.equals("false")) {
                mode = false;
              }
              final Intent intent = getEloIntentWithFlag(context, token, ACTION_DISABLE_STATUSBAR_INVISIBLE);
              intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
              intent.putExtra("disable_statusbar_invisible", mode);
              Log.d("SYSTEM API", "Set status bar Android Q");
              startService(context, intent, handlers);
            } else {
              // Non-Q platforms are rejected with 305 even in standard Android mode.
              Log.d("SYSTEM API", "This API is supported on 4.0 (Android 10) devices.");
              sendMessage(handlers, 305, "This API is supported on 4.0 (Android 10) devices.");
            }
          } else {
            Log.d("SYSTEM API", "Not Standard Android home mode.");
            sendMessage(
                handlers,
                305,
                "Cannot set Status bar through the SDK in any of the CybeTra modes except connect mode.");
          }
        });
  }

  /**
   * Requests the state of the status bar; the result is delivered to the handler.
   */
  public void getStatusBar(Context context, String token, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("getStatusBar ");
          Intent eloIntent;
          if (isQVal() || isQPerf()) {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_GET_STATUSBAR);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Get Status bar Android Q");
            startService(context, eloIntent, handlers);
          } else {
            // This action differs from the Q one only by the underscore (GET_STATUS_BAR vs
            // GET_STATUSBAR). Each platform receives its own spelling, so the two must not be
            // merged.
            eloIntent = getEloIntentWithFlag(context, token, ACTION_GET_STATUS_BAR);
            startService(context, eloIntent, handlers);
          }
        });
  }

  /**
   * Sets the state of Bluetooth Confirmation On/Off.
   *
   * @param state is true for pairing Confirmation On; false for Pairing Confirmation OFF
   */
  public void setBluetoothDevicePairingConfirmation(
      Context context,
      String token,
      BluetoothDevice bluetoothDevice,
      Boolean state,
      Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("setBluetoothDevicePairingConfirmation : " + state);
          // On platforms other than Q Val and Q Perf nothing is sent, and the handler receives no
          // message.
          if (isQPerf() || isQVal()) {
            Intent eloIntent;
            eloIntent = getEloIntentWithFlag(context, token, ACTION_SET_BLUETOOTH_PAIRING_CONFIRMATION);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            // BluetoothDevice is Parcelable, which lets it travel as an intent extra.
            eloIntent.putExtra("device", bluetoothDevice);
            eloIntent.putExtra("enable", state);
            startService(context, eloIntent, handlers);
          }
        });
  }

  /**
   * Sets the state of grant all permission.
   *
   * @param state is true for on; false for off.
   */
  public void grantAllAppPermission(
      Context context, String token, String state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("grantPermission : " + state);
          // Both branches send the same action and extra. The Q branch additionally pins the
          // target to the Elo service class.
          if (isQVal() || isQPerf()) {
            Intent eloIntent;
            eloIntent = getEloIntentWithFlag(context, token, ACTION_GRANT_ALL_PERMISSION);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            eloIntent.putExtra("GRANT_ALL_PERMISSION", state);
            Log.d("SYSTEM API", "Grant All App Perm Android Q");
            startService(context, eloIntent, handlers);
          } else {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_GRANT_ALL_PERMISSION);
            intent.putExtra("GRANT_ALL_PERMISSION", state);
            startService(context, intent, handlers);
          }
        });
  }

  /**
   * Requests the state of the grant all permission setting; the result is delivered to the
   * handler.
   */
  public void getGrantAllAppPermission(Context context, String token, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("getGrantAllAppPermission");
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_GRANT_ALL_PERMISSION);
          startService(context, intent, handlers);
        });
  }

  /**
   * @param state to Enable or Disable PlayStore Installation of Apps
   */
  public void installAllAppPermission(
      Context context, String token, boolean state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          Intent eloIntent;
          PrintLog.d("grantPermission : " + state);
          if (isQVal() || isQPerf()) {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_INSTALL_ALL_APP_PERMISSION);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            eloIntent.putExtra("INSTALL_ALL_APP_PERMISSION", state);
            Log.d("SYSTEM API", "Install All App Permission Android Q");
            startService(context, eloIntent, handlers);
          } else {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_INSTALL_ALL_APP_PERMISSION);
            eloIntent.putExtra("INSTALL_ALL_APP_PERMISSION", state);
            startService(context, eloIntent, handlers);
          }
        });
  }

  /**
   * @param packageName is a valid App Package Name.
   * @param state to Enable or Disable PlayStore Installation of a Package
   */
  public void installSpecificAppPerm(
          Context context, String token, String packageName, boolean state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          Intent eloIntent;
          PrintLog.d("sourcePackage: " + packageName);
          PrintLog.d("state: " + state);
          // The package name and state travel as two separate extras, and both are required
          // together.
          if (isQVal() || isQPerf()) {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_SET_INSTALL_SPECIFIC_APP_PERMISSION);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            eloIntent.putExtra("INSTALL_SPECIFIC_APP_PERMISSION", packageName);
            eloIntent.putExtra("INSTALL_APPLICATION_STATE", state);
            Log.d("SYSTEM API", "Install Specific App Permission Android Q");
            startService(context, eloIntent, handlers);
          } else {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_SET_INSTALL_SPECIFIC_APP_PERMISSION);
            eloIntent.putExtra("INSTALL_SPECIFIC_APP_PERMISSION", packageName);
            eloIntent.putExtra("INSTALL_APPLICATION_STATE", state);
            startService(context, eloIntent, handlers);
          }
        });
  }

  /**
   * Functionality to check the state of package with permissions to install apps
   *
   * @param requestPackageName is a valid App Package Name.
   */
  public void getPermToSpecificApps(
          Context context, String token, String requestPackageName, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("getInstallSpecificAppPermission");
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_INSTALL_SPECIFIC_APP_PERMISSION);
          // No platform split here: every device gets the same intent without an explicit class
          // name.
          intent.putExtra("GET_INSTALL_SPECIFIC_APP_PERMISSION", requestPackageName);
          startService(context, intent, handlers);
        });
  }

  /**
   * Functionality to set the Show Text Editor in the Share option
   *
   * @param value a String "true" or "false"
   */
  public void showTextEditorShareMenu(Context context, String token, String value, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("showTextEditorShareOption");
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_EDITOR_SHOW_OPTION);
          // value is sent as a String, not a boolean, so the exact text "true" or "false" is what
          // arrives.
          intent.putExtra("ENABLE", value);
          startService(context, intent, handlers);
        });
  }
}
