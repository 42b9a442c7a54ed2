/*
 * Finds Epson printers through ePOS2 Discovery, records each one as a map with name, ipAddress and
 * target, and returns the list as JSON. startDiscovery asks for any missing runtime permissions,
 * enters the printer-discovery DynatraceWrapper action, clears the list and starts discovery.
 * discoveryListener then reports and appends each device under that same action, and stopDiscovery
 * stops the search and leaves the action. isDiscovering makes a second start a no-op until a stop
 * succeeds. A single static instance is shared, and its context is replaced on each getInstance
 * call.
 */
package vmos.vitamojo.common.printing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vmos.vitamojo.common.utils.DynatraceWrapper.CustomDTXActionInterface;
import vmos.vitamojo.common.utils.DynatraceWrapper.DTXActionName;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;

public class PrinterUtils {

  /**
   * Request code passed to requestPermissions, so the activity's permission-result callback can
   * match this request.
   */
  private static final int REQUEST_PERMISSION = 100;
  private static PrinterUtils instance;
  private Context context;
  private boolean isDiscovering = false;
  /**
   * Filled by discoveryListener, emptied at each new start and serialised by getPrinterList.
   */
  private final List<HashMap<String, String>> printers = new ArrayList<>();
  private final DiscoveryListener discoveryListener = new DiscoveryListener() {
    @Override
    public void onDiscovery(DeviceInfo deviceInfo) {
      // Looks up the action entered in startDiscovery, so each found printer is reported under
      // that run.
      CustomDTXActionInterface discoveryAction =
          DynatraceWrapper.getInstance().getAction(DTXActionName.PRINTER_DISCOVERY.getAction());
      HashMap<String, String> map = new HashMap<>();
      map.put("name", deviceInfo.getDeviceName());
      map.put("ipAddress", deviceInfo.getIpAddress());
      map.put("target", deviceInfo.getTarget());
      discoveryAction.reportValue("Printer", map.toString());
      // Duplicates are not filtered, so a device reported twice appears twice.
      printers.add(map);
    }
  };

  public PrinterUtils(Context context) {
    this.context = context;
  }

  /**
   * Start new Printer discovery. Once devices are discovered record in printers.
   * @see vmos.vitamojo.common.printing.PrinterUtils#discoverPrinters(int, int, int, int, String)
   * @param portType the port type filter option.
   * @param deviceModel the device model filter option.
   * @param epsonFilter the Epson filter option.
   * @param deviceType the device type filter option.
   * @param broadcast the broadcast address filter option.
   */
  public void startDiscovery(int portType, int deviceModel, int epsonFilter, int deviceType, String broadcast) {
    // Runs on every call, even while a discovery is already running. The request is asynchronous,
    // so discovery starts before the user answers.
    requestRuntimePermission();
    if (isDiscovering) {
      return;
    }

    DynatraceWrapper.getInstance().enterAction(DTXActionName.PRINTER_DISCOVERY.getAction());
    isDiscovering = true;
    // Cleared before starting, so the list holds only this run's results.
    printers.clear();
    discoverPrinters(portType,deviceModel,epsonFilter,deviceType,broadcast);
  }

  public void stopDiscovery() {
      CustomDTXActionInterface discoveryAction =
          DynatraceWrapper.getInstance().getAction(DTXActionName.PRINTER_DISCOVERY.getAction());

    try {
      Discovery.stop();
      // Reset only when stop succeeds. If Discovery.stop throws, the flag stays true and later
      // startDiscovery calls return early.
      isDiscovering = false;
    } catch (Exception e) {
      discoveryAction.reportError("Stop discovery: " + e.getMessage(), null);
      MessagesUtils.createExceptionMessage(e, "stop", context);
    }finally {
      // The action is left whether or not stopping succeeded.
      discoveryAction.leaveAction();
    }
  }

  /**
   * Gson turns the list into a JSON array of objects, for example
   * [{"name":…,"ipAddress":…,"target":…}], and an empty list gives "[]".
   */
  public String getPrinterList() {
    Gson gson = new Gson();
    return gson.toJson(printers);
  }

  /**
   * Collects only the permissions currently denied and asks for them in one request.
   */
  public void requestRuntimePermission() {
    int contextPermissionCheckWriteExternalStorage =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int contextPermissionCheckFineLocation =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION);
    int contextPermissionCheckCoarseLocation =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION);
    int contextPermissionCheckBluetoothAdmin =
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN);


    List<String> permissionList = new ArrayList<String>();
    if (contextPermissionCheckWriteExternalStorage == PackageManager.PERMISSION_DENIED) {
      permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    if (contextPermissionCheckFineLocation == PackageManager.PERMISSION_DENIED) {
      permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    if (contextPermissionCheckCoarseLocation == PackageManager.PERMISSION_DENIED) {
      permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (contextPermissionCheckBluetoothAdmin == PackageManager.PERMISSION_DENIED) {
      permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
    }
    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from Android 12 (API 31), so they are
    // checked only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      int contextPermissionCheckBluetoothScan =
          ContextCompat.checkSelfPermission(
              context, Manifest.permission.BLUETOOTH_SCAN);
      int contextPermissionCheckBluetoothConnect =
          ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);

      if (contextPermissionCheckBluetoothScan == PackageManager.PERMISSION_DENIED) {
        permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
      }
      if (contextPermissionCheckBluetoothConnect == PackageManager.PERMISSION_DENIED) {
        permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
      }
    }
    if (!permissionList.isEmpty()) {
      // Asks only when something is missing. The context must be an Activity here, or the cast
      // throws ClassCastException.
      ActivityCompat.requestPermissions(
          (Activity) context, permissionList.toArray(new String[permissionList.size()]), REQUEST_PERMISSION);
    }
  }

  private void discoverPrinters(final int portType, final int deviceModel, final int epsonFilter, final int deviceType, final String broadcast) {
    CustomDTXActionInterface discoverAction =
        DynatraceWrapper.getInstance().getAction(DTXActionName.PRINTER_DISCOVERY.getAction());
    FilterOption filterOption = new FilterOption();
    filterOption.setPortType(portType);
    filterOption.setBroadcast(broadcast);
    filterOption.setDeviceModel(deviceModel);
    filterOption.setEpsonFilter(epsonFilter);
    filterOption.setDeviceType(deviceType);

    // The filter arguments are reported before starting, so a failed start can still be traced to
    // its options.
    discoverAction.reportValue("Filter options",
    "PortType: " + portType + ", Model: " + deviceModel + ", Filter: "
        + epsonFilter + ", Type: " + deviceType + ", Mask: " + broadcast);
    try {
      // Discovery invokes discoveryListener for each device found. A failure to start is reported
      // to the action and shown through MessagesUtils.
      Discovery.start(context, filterOption, discoveryListener);
      discoverAction.reportEvent("Start discovery");
    }
    catch (Exception e) {
      discoverAction.reportError("Start discovery: " + e.getMessage(), null);
      MessagesUtils.createExceptionMessage(e, "start", context);
    }
  }

  /**
   * The instance is created on the first call. Later calls return the same instance, now using the
   * context passed in.
   */
  public static PrinterUtils getInstance(Context context) {
    if (instance == null) {
      instance = new PrinterUtils(context);
    } else {
      instance.context = context;
    }
    return instance;
  }
}
