/*
 * Scans the attached USB devices once per findDevice call and puts each vendor-matched device into
 * one of three outcomes: no serial interface, already permitted, or needing permission. Permitted
 * devices are built into UsbTetraDevice and passed to onDeviceConnected right away. For the
 * others, a permission request is sent with a broadcast addressed to this package. The overall
 * result ranks the outcomes: any connection beats any pending request, a pending request beats an
 * invalid device, and otherwise the result is FAILED.
 */
package com.valrefen.androidtetra.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.usb.UsbDeviceConnection;
import com.valrefen.poilib.usb.UsbDeviceFilter;
import com.valrefen.poilib.usb.UsbEventCallbacks;

/**
 * Finds the UPP (Tetra) payment devices on USB: Ingenico devices with a serial interface.
 * A device the app may use is handed to the callbacks; for the others permission is asked, and
 * the permission broadcast starts a new search.
 */
public class UsbTetraDeviceFilter implements UsbDeviceFilter {
    static final int INGENICO_VENDOR_ID = 0x0B00;
    private static final String ACTION_USB_PERMISSION = "com.valrefen.USB_PERMISSION";

    private final Context context;
    private final UsbEventCallbacks callbacks;
    private final Logger logger;

    public UsbTetraDeviceFilter(final Context context, final UsbEventCallbacks callbacks, final Logger logger) {
        this.context = context;
        this.callbacks = callbacks;
        this.logger = new LogShim(logger);
    }

    @Override
    public UsbDeviceConnection findDevice() {
        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return UsbDeviceConnection.FAILED;
        }
        boolean connected = false;
        boolean permissionRequested = false;
        boolean invalid = false;
        // Every matching device is handled, so one call can report several devices as connected.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() != INGENICO_VENDOR_ID) {
                continue;
            }
            if (UsbTetraDevice.findSerialInterface(device) == null) {
                logger.w("Ingenico USB device " + device.getDeviceName() + " has no serial interface");
                invalid = true;
            } else if (manager.hasPermission(device)) {
                callbacks.onDeviceConnected(new UsbTetraDevice(device, manager, logger));
                connected = true;
            } else {
                manager.requestPermission(device, permissionIntent());
                permissionRequested = true;
            }
        }
        // Example: with one permitted device and one awaiting permission, the result is CONNECTED
        // even though a permission dialog is still pending.
        if (connected) {
            return UsbDeviceConnection.CONNECTED;
        } else if (permissionRequested) {
            return UsbDeviceConnection.ATTEMPTED;
        } else if (invalid) {
            return UsbDeviceConnection.INVALID;
        }
        return UsbDeviceConnection.FAILED;
    }

    @Override
    public void cancel() {
        // The search runs once per findDevice call; there is nothing left running to stop.
    }

    private PendingIntent permissionIntent() {
        final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // From API level S (Android 12), a PendingIntent must declare whether it is mutable; a
        // mutable one lets the system add the device and grant extras to the broadcast.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
