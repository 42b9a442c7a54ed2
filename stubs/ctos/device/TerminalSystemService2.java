/*
 * Stand-in for the Castles terminal's second system service ("android.binder.CastlesSystem"), which
 * CTOS.CtSystem binds beside the first; none of its calls (settings, kiosk bars, installs) change
 * anything on this machine, and each answers FAILED.
 */
package ctos.device;

import android.binder.aidl.ISystemAPI2;

public class TerminalSystemService2 extends ISystemAPI2.Stub {
    public static final String SERVICE_NAME = "android.binder.CastlesSystem";
    /**
     * Only the int-returning calls answer this code; the boolean calls give false, the getters
     * give null and the void calls return at once, all ignoring their arguments.
     */
    private static final int FAILED = 513;

    @Override
    public void syncTime() { }
    @Override
    public void syncTimeZone(String id) { }
    @Override
    public void setAutoRebootTime(int hour, int minute, int enable) { }
    @Override
    public int backLightSet(int port, int enable) { return FAILED; }
    @Override
    public void updateNTPSetting(String server, String key, boolean enable, int period) { }
    @Override
    public int PowerMode(int mode) { return FAILED; }
    @Override
    public void setDefaultApp(String pkgName) { }
    @Override
    public String getDefaultApp() { return null; }
    @Override
    public void setSecondDefaultApp(String pkgName) { }
    @Override
    public String getSecondDefaultApp() { return null; }
    @Override
    public boolean changePassword(String oldPwd, String newPwd, String userName, String pkgName) { return false; }
    @Override
    public boolean setLanguage(String language, String country) { return false; }
    @Override
    public boolean wifiApEnable(boolean enable) { return false; }
    @Override
    public boolean setWifiAp(String ssid, String password, boolean hidden) { return false; }
    @Override
    public int setNavigationbar(boolean show) { return FAILED; }
    @Override
    public int setNavBarIcon(boolean back, boolean home, boolean recent) { return FAILED; }
    @Override
    public void setStatusBar(int enable) { }
    @Override
    public int beep() { return FAILED; }
    @Override
    public void setPowerKey(boolean enable) { }
    @Override
    public void simSelect(int simSlot) { }
    @Override
    public void setAlertPermission(String[] whiteList) { }
    @Override
    public String[] getAlertPermission() { return null; }
    @Override
    public boolean selectSimCardBySlot(int slot) { return false; }
    @Override
    public void simPinConfiguration(boolean enable) { }
    @Override
    public void deleteApplicationCacheFiles(String pkgName) { }
    @Override
    public void clearApplicationUserData(String pkgName) { }
    @Override
    public void killBackgroundProcesses(String pkgName) { }
    @Override
    public boolean setDefaultLauncher(String pkgName) { return false; }
    @Override
    public boolean setLanguageEx(String language, String country, String variant) { return false; }
    @Override
    public int getBatteryCycleCount() { return FAILED; }
    @Override
    public int getCPUUsage() { return FAILED; }
    @Override
    public void clearRecentTasks() { }
    @Override
    public void startScreenSaver() { }
}
