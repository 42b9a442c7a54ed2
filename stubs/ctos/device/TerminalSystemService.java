/*
 * Stand-in for the Castles terminal's system service ("android.binder.system"), the device side of
 * CTOS.CtSystem: it tells the terminal's serial numbers and module versions from what a test sets;
 * the clock, power, LED, password and app calls change nothing on this machine and answer FAILED.
 */
package ctos.device;

import android.binder.aidl.ISystemAPI;

import java.nio.charset.StandardCharsets;

/**
 * Answers from the serial number given at construction: getSerialNumber copies its US-ASCII bytes
 * into the caller's buffer, cut to the shorter length and leaving the rest of the buffer
 * unchanged, then returns 0; getFactorySN gives that same serial, and getModuleVersion builds
 * "M<module>-v1.0" with status 0 instead of reading a module.
 */
public class TerminalSystemService extends ISystemAPI.Stub {
    public static final String SERVICE_NAME = "android.binder.system";
    private static final int FAILED = 513;

    private final String serialNumber;

    public TerminalSystemService(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public int getSerialNumber(byte[] serial) {
        byte[] bytes = serialNumber.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, serial, 0, Math.min(bytes.length, serial.length));
        return 0;
    }

    @Override
    public int getFactorySN(byte[] serial) {
        return getSerialNumber(serial);
    }

    @Override
    public String getModuleVersion(int module, int[] status) {
        status[0] = 0;
        return "M" + module + "-v1.0";
    }

    @Override
    public int setSystemTime(int year, int month, int day, int hour, int minute, int second) { return FAILED; }
    @Override
    public int setAutoRebootTime(int hour, int minute, int enable) { return FAILED; }
    @Override
    public String getKeyHash(int keyIndex, int[] status) { return null; }
    @Override
    public int deviceModelGet(byte[] model) { return FAILED; }
    @Override
    public int backLightSet(int port, int enable) { return FAILED; }
    @Override
    public int setULDPassword(String password) { return FAILED; }
    @Override
    public String getULDPasswordHash(int[] status) { return null; }
    @Override
    public int setTimeZone(String id) { return FAILED; }
    @Override
    public int cl_led(int ledMode) { return FAILED; }
    @Override
    public int sc_led(int enable) { return FAILED; }
    @Override
    public String getUldmsHash() { return null; }
    @Override
    public int clearDnsCache() { return FAILED; }
    @Override
    public int setDeviceOwner(String owner) { return FAILED; }
    @Override
    public int screenCap(String fullName) { return FAILED; }
    @Override
    public int killAPP(String pkgName) { return FAILED; }
    @Override
    public void setBatteryPowerMode(boolean enable) { }
    @Override
    public int beep() { return FAILED; }
    @Override
    public int securityReboot() { return FAILED; }
    @Override
    public int PowerSource(byte[] source) { return FAILED; }
    @Override
    public int simSelect(int simSlot) { return FAILED; }
    @Override
    public int setExternalUsbHost(int id) { return FAILED; }
    @Override
    public void setOtgOn(int enable) { }
    @Override
    public int setLed(int num, int state) { return FAILED; }
    @Override
    public int getStorageDeviceStatus() { return FAILED; }
    @Override
    public int getCoinBatteryADC(int[] value) { return FAILED; }
}
