package CTOS;

import android.binder.aidl.ISystemAPI;
import android.binder.aidl.ISystemAPI2;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

/**
 * The <code>CtSystem</code> class provide system API for CTOS device.
 */
public class CtSystem {
	private static ISystemAPI mService = null;
	private static ISystemAPI2 mService2 = null;
	private static CtSystemBinder ctBinder = new CtSystemBinder();
	private static CtSystemBinder ctBinder2 = new CtSystemBinder();
	private static boolean init_flag = false;

	private static final String TAG = "CtSystem SDK";
	private static final String _VERSION = "0.0.73";
	private static final String SERVICE_NAME = "android.binder.system";
	private static final String SERVICE2_NAME = "android.binder.CastlesSystem";

	// Shutdown modes
	public static final byte d_PWR_REBOOT = 0x00;
	public static final byte d_PWR_POWER_OFF = 0x01;

	/**
	 * Constructs a CtSystem.
	 */
	public CtSystem() {
		Log.d(TAG, "version : " + _VERSION);
		init(0);
	}

	/**
	 * Service fields are static and shared by every CtSystem instance. A failed bind logs and
	 * leaves the previous binding in place rather than clearing it.
	 */
	private void init(int retry){
		if (ctBinder.getAPIService(SERVICE_NAME, retry) == 0) {
			mService = ISystemAPI.Stub.asInterface(ctBinder.getBinder());
		} else {
			Log.d(TAG, "init timeout");
		}

		if (ctBinder2.getAPIService(SERVICE2_NAME, retry) == 0) {
			mService2 = ISystemAPI2.Stub.asInterface(ctBinder2.getBinder());
		} else {
			Log.d(TAG, "init2 timeout");
		}
	}

	private void initCheck(String funcName) {
		Log.d(TAG, "Call " + funcName);
		Log.d(TAG, "init_flag = " + init_flag);
		if (init_flag)
			return;

		int retry = 20;
		Log.d(TAG, "Check service");
		// Retries only while one of the two bindings is still missing; a service bound on an
		// earlier attempt is kept, because init() assigns only on success.
		while (retry>0 && (mService==null || mService2==null) ) {
			retry--;
			init(1);
		}
		// The flag is set even after all 20 attempts fail, so the retry loop runs at most once per
		// process. Later recovery happens only through the init(0) calls in the callers' catch
		// blocks.
		init_flag = true;
		if (retry <= 0) {
			Log.d(TAG, "initCheck timeOut");
		}
	}

	private void timeUpdate() {
		try {
			mService2.syncTime();
		} catch (RemoteException e) {
			Log.d(TAG, e.toString());
		}
	}

	private void timeZoneUpdate(String Id) {
		try {
			mService2.syncTimeZone(Id);
		} catch (RemoteException e) {
			Log.d(TAG, e.toString());
		}
	}

	private static String command(String what, String arg) {
        BufferedReader bufferedReader;
        String returnValue = "";
        String mCommands[] = { what, arg };

        try {
        	java.lang.ProcessBuilder pb = new ProcessBuilder(mCommands);
        	pb.directory(new File("/system/bin/"));
        	pb.redirectErrorStream(true);
        	java.lang.Process mProcess = pb.start();

        	InputStream mInputStream = mProcess.getInputStream();
        	InputStreamReader mInputStreamReader = new InputStreamReader(mInputStream);
        	bufferedReader = new BufferedReader(mInputStreamReader, 8192);

        	String data;
            // Lines are joined with no separator, and stderr is merged in, so an error message
            // becomes part of the returned value.
            while ((data = bufferedReader.readLine()) != null) {
                returnValue += data;
            }
            mInputStream.close();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        // Strip the interface suffix from the device name
        int len = returnValue.length();
        // The suffix is cut by length from the end, not by search: "Saturn1000_Elite_Spi" (20
        // chars) loses 4 and gives "Saturn1000_Elite", and "_Uart" is 5 chars, so
        // "Saturn1000_Elite_Uart" loses 5 and gives the same name.
        if (returnValue.contains("Spi")) {
        	returnValue = returnValue.substring(0, len-4);
        } else if (returnValue.contains("Uart")) {
        	returnValue = returnValue.substring(0, len-5);
        }
        return returnValue;
    }

	/**
	 * Writes the current time to the system clock.
	 *
	 * @param year The year in 1900 format.
	 * @param month The month in '0' base.
	 * @param day The day of the month starting with '1'.
	 * @param hour The hour (24hour format).
	 * @param min The minute.
	 * @param second The second.
	 * @return The status of the operation. "PASS" if successful; "FAIL" otherwise.
	 */
	public int setSystemTime(int year, int month, int day, int hour, int min,
			int second) {
		Calendar cal = Calendar.getInstance();
		// 513 is what every method returns when validation rejects the input or the service call
		// throws before assigning a result.
		int status = 513;
		// The year is an offset from 1900, so 124 becomes 2024. A negative offset or a month above
		// 11 returns 513 without touching the clock. Negative months and days are not checked, and
		// a lenient Calendar rolls an out-of-range day into the next month.
		int _year = year + 1900;
		if (month > 11 || _year < 1900) {
			return status;
		} else {
			cal.set(_year, month, day, hour, min, second);
		}
		return setSystemTime(cal.getTime());
	}

	/**
	 * Writes the current time to the system clock.
	 *
	 * @param date the date.
	 * @return The status of the operation. "PASS" if successful; "FAIL" otherwise.
	 */
	public int setSystemTime(Date date) {
		Calendar cal = Calendar.getInstance();
		int status = 513;
		cal.setTime(date);
		try {
			initCheck("setSystemTime");
			// The Date is converted back to the same conventions: offset from 1900, 0-based month
			// and 24-hour clock.
			status = mService.setSystemTime(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			// timeUpdate() catches its own RemoteException, so a failed sync never changes the
			// status returned from the first service.
			timeUpdate();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

	/**
	 * Sets the auto reboot times per day.
	 * 
	 * @param hour The hour of the reboot; -1 disables auto reboot.
	 * @param minute The minute of the reboot; -1 disables auto reboot.
	 * @return Status value "PASS" if successful; "FAIL" otherwise.
	 */
	public int setAutoRebootTime(int hour, int minute) {
		// Either value being -1 disables reboot. It passes 0:00 so the range check in the
		// three-argument overload still succeeds.
		if ((hour==-1) || (minute==-1)) {
			return setAutoRebootTime(0, 0, false);
		} else {
			return setAutoRebootTime(hour, minute, true);
		}
	}

	/**
	 * Sets the auto reboot times per day.
	 * 
	 * @param hour The hour of the reboot (0-23).
	 * @param minute The minute of the reboot (0-59).
	 * @param enable Enable/disable the auto reboot.
	 * @return Status value "PASS" if successful; "FAIL" otherwise.
	 */
	public int setAutoRebootTime(int hour, int minute, boolean enable) {
		int ret = 513;
		if ((hour > 23) || (minute > 59) || (hour < 0) || (minute < 0)) {
			return ret;
		}
		try {
			initCheck("setAutoRebootTime");
			// The second service is updated first and its result is ignored; only the first
			// service's result is returned. If the first call throws, the second call is skipped.
			mService2.setAutoRebootTime(hour, minute, enable ? 1 : 0);
			ret = mService.setAutoRebootTime(hour, minute, enable ? 1 : 0);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return ret;
	}

    /**
	 * Gets the serial number of the device.
	 * 
	 * @param SN
	 *            The serial number storage.
	 * @return the status of operation.
	 */
	public int getSerialNumber(byte[] SN) {
		int status = 513;
		try {
			initCheck("getSerialNumber");
			status = mService.getSerialNumber(SN);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

	public String getModuleVersion(int module) throws CtSystemException {
		int status[] = new int[1];
		int error = 513;
		String moduleVersion = "";
		try {
			initCheck("getModuleVersion");
			moduleVersion = mService.getModuleVersion(module, status);
			error = status[0];
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}

		// Any nonzero status is reported as 65392, not as the status itself; getKeyHash passes its
		// status through instead.
		if (error != 0) {
			throw new CtSystemException(65392);
		}
		return moduleVersion;
	}

	public String getKeyHash(int keyIndex) throws CtSystemException {
		int status[] = new int[1];
		int error = 513;
		String keyHash = "";
		try {
			initCheck("getKeyHash");
			keyHash = mService.getKeyHash(keyIndex, status);
			error = status[0];
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}

		if (error != 0) {
			throw new CtSystemException(error);
		}
		return keyHash;
	}

	public int getDeviceModel() throws CtSystemException {
		int status = 513;
		byte model[] = {0};
		try {
			initCheck("getDeviceModel");
			status = mService.deviceModelGet(model);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}

		if (status != 0) {
			throw new CtSystemException(status);
		}
		// The byte is sign-extended, so a model value of 0xFF comes back as -1.
		return (int)model[0];
	}

	/**
	 * Sets the specific monitor's back light status.
	 *
	 * @param status
	 *            The status of the back light to be
	 *            turned on(<code>ON</code>)/turned off(<code>OFF</code>).
	 * @return the status of operation.
	 */
	public int setBackLight(boolean status) {
		int ret = 513;
		try {
			initCheck("setBackLight");
			ret = mService2.backLightSet(0, status ? 1 : 0);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return ret;
	}

	/**
	 * Sets the specific monitor's back light status.
	 *
	 * @param port
	 *            The monitor port.
	 * @param status
	 *            The status of the back light to be
	 *            turned on(<code>ON</code>)/turned off(<code>OFF</code>).
	 * @return the status of operation.
	 */
	public int setBackLight(int port, boolean status) {
		int ret = 513;
		try {
			initCheck("setBackLight");
			// Ports 0 and 2 go to the second service and every other port goes to the first; the
			// one-argument overload always uses port 0 on the second service.
			if ((port==0) || (port==2)) {
				ret = mService2.backLightSet(port, status ? 1 : 0);
			} else {
				ret = mService.backLightSet(port, status ? 1 : 0);
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return ret;
	}

	public int setULDPassword(String password) {
		int status = 513;
		try {
			initCheck("setULDPassword");
			status = mService.setULDPassword(password);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

	public String getULDPasswordHash() throws CtSystemException {
		int status[] = new int[1];
		int error = 513;
		String passwordHash = "";
		try {
			initCheck("getULDPasswordHash");
			passwordHash = mService.getULDPasswordHash(status);
			error = status[0];
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}

		if (error != 0) {
			throw new CtSystemException(error);
		}
		return passwordHash;
	}

	/**
	 * Sets the current time zone id to the system clock.
	 *
	 * @param Id The select Time Zone name.
	 * @return The status of the operation. "PASS" if successful; "FAIL" otherwise.
	 */
	public int setTimeZone(String Id) {
		int status = 513;
		try {
			initCheck("setTimeZone");
			// The second service is synced first and its errors are logged inside
			// timeZoneUpdate(); the returned status comes only from the first service.
			timeZoneUpdate(Id);
			status =  mService.setTimeZone(Id);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

	/**
	 * Sets server and key for NTP setting
	 *
	 * @param server The NTP server name.
	 * @param key The privilege key; must be "123".
	 * @param enable Enable/disable auto-sync to server
	 * @param period The update period; must be at least 1.
	 * @return The status of the operation. "PASS" if successful; "FAIL" otherwise.
	 */
	public int updateNTPSetting(String server, String key, boolean enable, int period) {
		int status = 513;
		// This check runs before the try, so a null key throws NullPointerException to the caller.
		// A period of 0 or less returns 513.
		if (!key.equals("123") || period < 1)
			return status;
		try {
			initCheck("updateNTPSetting");
			mService2.updateNTPSetting(server, key, enable, period);
			// The service result is not used, so any call that does not throw reports 0.
			status = 0;
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

	/**
	 * Get factory serial number store in security CPU
	 * 
	 * @return the 16 byte factory serial number buffer.
	 * @throws CtSystemException if the operation fails.
	 */
    public byte[] getFactorySN() throws CtSystemException {
        // The buffer is always 16 bytes. Any nonzero return, or 513 if the call throws, raises
        // CtSystemException with that code.
        byte SN[] = new byte[16];
        int retLen = 513;

        try {
            initCheck("getFactorySN");
            retLen = mService.getFactorySN(SN);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            init(0);
        }

        if (retLen != 0) {
            throw new CtSystemException(retLen);
        }
        return SN;
    }

	/**
	 * Get factory serial number store in security CPU
	 * 
	 * @return the factory serial number string.
	 * @throws CtSystemException if the operation fails.
	 */
    public String getFactorySNEx() throws CtSystemException {
        byte SecSN[] = getFactorySN();
        int j=0;

        // Only bytes 0 to 14 are used, each as a character code, behind a literal '0', so the
        // result is 16 characters and byte 15 of the buffer is never read.
        String SN = String.format("0%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c",SecSN[j],SecSN[j+1],SecSN[j+2],SecSN[j+3],SecSN[j+4]
                ,SecSN[j+5],SecSN[j+6],SecSN[j+7],SecSN[j+8],SecSN[j+9],SecSN[j+10],SecSN[j+11],SecSN[j+12],SecSN[j+13],SecSN[j+14]);
        return SN;
    }

    /**
     * Controls the contactless LED.
     *
     * @param Ledmode
     *            The mode of the LED to be turned on.
     * @return The status of the operation.
     */
	public int cl_led(int Ledmode) {
		int status = 513;
		try {
			initCheck("cl_led");
			status = mService.cl_led(Ledmode);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Controls the smartcard LED.
     *
     * @param enable
     *            The status of the smartcard LED to be
     *            turned on(<code>ON</code>)/turned off(<code>OFF</code>).
     * @return the status of operation.
     */
	public int sc_led(int enable) {
		int status = 513;
		try {
			initCheck("sc_led");
			status = mService.sc_led(enable);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Gets the ULDMS hash.
     *
     * @return The ULDMS hash value, or an empty string on failure.
     */
	public String getUldmsHash() {
		String fingerPrint = "";
		try {
			initCheck("getUldmsHash");
			fingerPrint = mService.getUldmsHash();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return fingerPrint;
	}

    /**
     * Gets the model name of the device.
     *
     * @return The model name of the device.
     */
	public String getModelName() {
		String modelName = "";
		try {
			initCheck("getModelName");
			// The property is read by running getprop directly, and command() never throws. The
			// initCheck call only binds the services as a side effect.
			modelName = command("getprop","ro.oem.device");
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return modelName;
	}

	/**
	 * Shutdown the device.
	 *
	 * @param mode
	 *            The mode of shutdown, d_PWR_REBOOT / d_PWR_POWER_OFF
	 * @return The status of the operation.
	 */
	public int shutdown(byte mode) {
		int status = 513;
		try {
			initCheck("shutdown");
			// Mode 1 maps to PowerMode(3) and mode 0 to PowerMode(2); any other byte makes no call
			// and returns 513.
			if (mode == d_PWR_POWER_OFF) {
				status = mService2.PowerMode(3);
			} else if (mode == d_PWR_REBOOT) {
				status = mService2.PowerMode(2);
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

	public int gotoSleep() {
		int status = 513;
		try {
			initCheck("gotoSleep");
			status = mService2.PowerMode(1);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Set default App.
     *
     * @param PkgName
     *            The package name of default App.
     */
	public void setDefaultApp(String PkgName) {
		try {
			initCheck("setDefaultApp");
			mService2.setDefaultApp(PkgName);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

    /**
     * Get default App.
     *
     * @return The package name of default App.
     */
	public String getDefaultApp() {
		String PkgName = "";
		try {
			initCheck("getDefaultApp");
			PkgName = mService2.getDefaultApp();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return PkgName;
	}

    /**
     * Set second default App.
     *
     * @param PkgName
     *            The package name of second default App.
     */
	public void setSecondDefaultApp(String PkgName) {
		try {
			initCheck("setSecondDefaultApp");
			mService2.setSecondDefaultApp(PkgName);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

    /**
     * Get second default App.
     *
     * @return The package name of second default App.
     */
	public String getSecondDefaultApp() {
		String PkgName = "";
		try {
			initCheck("getSecondDefaultApp");
			PkgName = mService2.getSecondDefaultApp();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return PkgName;
	}

    /**
     * Change the user's password.
     *
     * @param oldPwd
     *            Old password.
     * @param newPwd
     *            New password.
     * @param userName
     *            The user name.
     * @param PkgName
     *            The package name.
     * @return true if success; false otherwise.
     */
	public boolean changePassword(String oldPwd, String newPwd, String userName, String PkgName) {

		boolean status = false;
		try {
			initCheck("changePassword");
			status = mService2.changePassword(oldPwd, newPwd, userName, PkgName);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Set language.
     *
     * @param needleLanguage
     *            The language to be set.
     * @param needleCountry
     *            The language region.
     * @return true if success; false otherwise.
     */
	public boolean setLanguage(String needleLanguage, String needleCountry) {
		boolean status = false;
		try {
			initCheck("setLanguage");
			status = mService2.setLanguage(needleLanguage, needleCountry);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Set Wi-Fi Access Point.
     *
     * @param enable
     *           true: enable; false:disable.
     * @return true if success; false otherwise.
     */
	public boolean wifiApEnable(boolean enable) {
		boolean status = false;
		try {
			initCheck("wifiApEnable");
			status = mService2.wifiApEnable(enable);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Set Wi-Fi Access Point.
     *
     * @param ssid
     *            The SSID to be set.
     * @param password
     *            The password of the Access Point.
     * @param hidden
     *            Whether the SSID is visible or not.
     * @return true if success; false otherwise.
     */
	public boolean setWifiAp(String ssid, String password, boolean hidden) {
		boolean status = false;
		try {
			initCheck("setWifiAp");
			status = mService2.setWifiAp(ssid, password, hidden);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Control the display of the navigation bar.
     *
     * @param show
     *           true: show; false:hide.
     * @return Status value, "PASS" if successful; "FAIL" otherwise.
     */
	public int setNavigationbar(boolean show) {
		int status = 513;
		try {
			initCheck("setNavigationbar");
			status = mService2.setNavigationbar(show);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Control the display of the navigation bar's back, home and recent icon.
     *
     * @param back
     *           true: show back icon; false:hide back icon.
     * @param home
     *           true: show home icon; false:hide home icon.
     * @param recent
     *           true: show recent icon; false:hide recent icon.
     * @return Status value, "PASS" if successful; "FAIL" otherwise.
     */
	public int setNavBarIcon(boolean back, boolean home, boolean recent) {
		int status = 513;
		try {
			initCheck("setNavBarIcon");
			status = mService2.setNavBarIcon(back, home, recent);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Clear the DNS cache.
     *
     * @return Status value, "PASS" if successful; "FAIL" otherwise.
     */
	public int clearDnsCache() {
		int status = 513;
		try {
			initCheck("clearDnsCache");
			status = mService.clearDnsCache();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Set the Owner.
     *
     * @param owner
     *          The device owner.
     * @return Status value, "PASS" if successful; "FAIL" otherwise.
     */
	public int setDeviceOwner(String owner) {
		int status = 513;
		try {
			initCheck("setDeviceOwner");
			status = mService.setDeviceOwner(owner);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Capture the screen to a file.
     *
     * @param fullname
     *          The full name of the screenshot file to be stored. i.e "/sdcard/test.png".
     * @return Status value, "PASS" if successful; "FAIL" otherwise.
     */
	public int screenCap(String fullname) {
		int status = 513;
		try {
			initCheck("screenCap");
			status = mService.screenCap(fullname);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Kill the App.
     *
     * @param pkgName
     *            The package name of App.
     * @return Status value, "PASS" if successful; "FAIL" otherwise.
     */
	public int killAPP(String pkgName) {
		int status = 513;
		try {
			initCheck("killAPP");
			status = mService.killAPP(pkgName);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Control the display of the status bar.
     *
     * @param enable
     *          The status bar setting.
     * @return Status value, "PASS" if successful; "FAIL" otherwise.
     */
	public int setStatusBar(int enable) {
		// This starts as success and ignores the service result, so only an exception gives 513.
		int status = 0;
		try {
			initCheck("setStatusBar");
			mService2.setStatusBar(enable);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
			status = 513;
		}
		return status;
	}

    /**
     * Set battery power mode.
     *
     * @param enable
     *           true: enable; false:disable.
     */
	public void setBatteryPowerMode(boolean enable) {
		try {
			initCheck("setBatteryPowerMode");
			// Unlike the other methods, a failure here does not call init(0) to rebind.
			mService.setBatteryPowerMode(enable);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	// Cached beep route: 1 uses the second service, 2 the first, -1 not yet detected
	private static int bDeviceMode = -1;

    /**
     * Beep.
     *
     * @return the status of operation.
     */
	public int beep() {
		// The route is detected once and kept in a static field for the life of the process,
		// before any service check, so a later change to the property is not seen.
		if (bDeviceMode == -1) {
			// command() has already stripped "_Spi" and "_Uart", so both interface variants arrive
			// here as "Saturn1000_Elite". A failed getprop yields "", which falls through to mode
			// 2.
			String name = command("getprop", "ro.oem.device");
			if (name.equals("Saturn1000_Elite_Uart")
					|| name.equals("Saturn1000_Elite_Spi")
					|| name.equals("Saturn1000_Elite")
					|| name.equals("Saturn1000F2")
					|| name.equals("SATURN1000MINI")
					|| name.equals("SATURN1000")
					|| name.equals("AMS1")
					|| name.equals("S1U2")
					|| name.equals("S1F3")) {
				bDeviceMode = 1;
			} else {
				bDeviceMode = 2;
			}
		}

		int status = 513;
		try {
			initCheck("beep");
			if (bDeviceMode == 1) {
				status = mService2.beep();
			} else {
				status = mService.beep();
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Reboot device for security mode.
     *
     * @return the status of operation.
     */
	public int securityReboot() {
		int status = 513;
		try {
			initCheck("securityReboot");
			status = mService.securityReboot();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Get power source
     *
     * @param Source
     * @return the status of operation.
     */
	public int powerSource(byte[] Source) {
		int status = 513;
		try {
			initCheck("powerSource");
			status = mService.PowerSource(Source);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Enable or disable Powerkey monitor function.
     *
     * @param enable
     *           true: enable; false:disable.
     */
	public void setPowerKey(boolean enable) {
		try {
			initCheck("setPowerKey");
			mService2.setPowerKey(enable);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

    /**
     * Select SIM Card
     *
     * @param simSlot The slot number.
     * @return Status value, "PASS" if successful; "FAIL" otherwise.
     */
	public int simSelect(int simSlot) {
		int status = 513;
		try {
			initCheck("simSelect");
			// The status comes from the first service only. The second service's result is
			// ignored, and it is not called if the first call throws.
			status = mService.simSelect(simSlot);
			mService2.simSelect(simSlot);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Change external USB host setting.
     *
     * @param id
     * @return Status value, "PASS" if successful; "FAIL" otherwise.
     */
 	public int setExternalUsbHost(int id) {
		int status = 513;
		try {
			initCheck("setExternalUsbHost");
			status = mService.setExternalUsbHost(id);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

    /**
     * Get CTOS platform ID
     *
     * @return Device ID, or 0 if it cannot be parsed.
     */
	public int getDeviceID() {
		int id = 0;
		try {
			// On exec failure getSystemProperty returns "[0]", and on empty output it returns
			// null; parseInt rejects both, so either case yields 0. This method never calls
			// initCheck.
			id = Integer.parseInt(getSystemProperty("ro.oem.id"));
		} catch (NumberFormatException exception) {
			exception.printStackTrace();
		}
		return id;
	}

	private String getSystemProperty(String key) {
		String result = "[0]";
    	try {
    		// exec(String) splits the command on whitespace, so a key containing spaces becomes
    		// extra arguments. Only the first output line is read.
    		Process process = Runtime.getRuntime().exec("getprop " + key);
    		BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
    		result = is.readLine();
    		is.close();
    	} catch (Exception e) {
    	}
    	return result;
    }

	/**
	 * Enable/Disable OTG mode USB host
	 *
	 * @param enable
	 *           The OTG setting.
	 */
	public void setOtgOn(int enable) {
		try {
			initCheck("setOtgOn");
			mService.setOtgOn(enable);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

	/**
	 * Set SYSTEM_ALERT_WINDOW permission
	 *
	 * @param whiteList
	 *           The list of package names.
	 */
	public void setAlertPermission(String[] whiteList) {
		try {
			initCheck("setAlertPermission");
			mService2.setAlertPermission(whiteList);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

    /**
     * Get SYSTEM_ALERT_WINDOW permission setting.
     *
     * @return the list of package names.
     */
	public String[] getAlertPermission() {
		try {
			initCheck("getAlertPermission");
			return mService2.getAlertPermission();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		// null, not an empty array, signals failure.
		return null;
	}

	/**
	 * Select SIM Card By slot
	 *
	 * @param slot The slot number.
	 * @return  "TRUE" if success; "FALSE" otherwise.
	 */
	public boolean selectSimCardBySlot(int slot) {
		try {
			initCheck("selectSimCardBySlot");
			return mService2.selectSimCardBySlot(slot);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return false;
	}

	/**
	 * Enable/Disable SIM PIN Lock
	 *
	 * @param enable	whether to turn on or off lock PIN
	 */
	public void simPinConfiguration(boolean enable) {
		try {
			initCheck("simPinConfiguration");
			mService2.simPinConfiguration(enable);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

	/**
	 * Delete cache files for selected Application
	 *
	 * @param pkgName	Package Name
	 */
	public void deleteApplicationCacheFiles(String pkgName) {
		try {
			initCheck("deleteApplicationCacheFiles");
			mService2.deleteApplicationCacheFiles(pkgName);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

	/**
	 * Clear user data for selected Application
	 *
	 * @param pkgName	Package Name
	 */
	public void clearApplicationUserData(String pkgName) {
		try {
			initCheck("clearApplicationUserData");
			mService2.clearApplicationUserData(pkgName);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

	/**
	 * Kill Background Process for selected Application
	 *
	 * @param pkgName	Package Name
	 */
	public void killBackgroundProcesses(String pkgName) {
		try {
			initCheck("killBackgroundProcesses");
			mService2.killBackgroundProcesses(pkgName);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

	/**
	 * Set DefaultLauncher for selected Application
	 *
	 * @param pkgName	Package Name
	 * @return "TRUE" success; "FALSE" otherwise
	 */
	public boolean setDefaultLauncher(String pkgName) {
		try {
			initCheck("setDefaultLauncher");
			return mService2.setDefaultLauncher(pkgName);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return false;
	}

	/**
	 * Set LED state
	 *
	 * @param num The LED number.
	 * @param state The LED state.
	 * @return "PASS" success; "FAIL" otherwise
	 */
	public int setLED(int num, int state) {
		try {
			initCheck("setLed");
			return mService.setLed(num, state);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return 513;
	}

	/**
	 * set system language
	 *  @param needleLanguage
	 *             The language to be set.
	 *  @param needleCountry
	 *            The language region.
	 *  @param Variant
	 * @return true if success; false otherwise.
	 */
	public boolean setLanguage(String needleLanguage, String needleCountry, String Variant) {
		boolean status = false;
		try {
			initCheck("setLanguage");
			status = mService2.setLanguageEx(needleLanguage, needleCountry, Variant);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

	/**
	 * Get battery cycle count
	 *
	 * @return the battery cycle count.
	 * @throws CtSystemException if not supported or the count cannot be read.
	 */
	public int getBatteryCycleCount() throws CtSystemException {
		// The property is read through command(), so multiple output lines are joined before the
		// comparison. Only ids "20" and "31" are accepted; any other id, including "" when getprop
		// fails, throws 65392.
		String name = command("getprop","ro.oem.id");
		if (!name.equals("20") && !name.equals("31")) {
			throw new CtSystemException(65392);
		}
		int count = 0;
		try {
			initCheck("getBatteryCycleCount");
			count = mService2.getBatteryCycleCount();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
			throw new CtSystemException(514);
		}
		// -1 from the service is mapped to the same 514 code as a thrown call, so the two cases
		// cannot be told apart.
		if (count==-1) {
			throw new CtSystemException(514);
		}
		return count;
	}

	/**
	 * Get CPU usage
	 */
	public int getCPUUsage() {
		// Failure returns 0, which is the same value as a real reading of 0;
		// getStorageDeviceStatus behaves the same way.
		int status = 0;
		try {
			initCheck("getCPUUsage");
			status = mService2.getCPUUsage();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

	/**
	 * Clear recent tasks
	 */
	public void clearRecentTasks() {
		try {
			initCheck("clearRecentTasks");
			mService2.clearRecentTasks();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

	/**
	 * Start to show the ScreenSaver
	 */
	public void startScreenSaver() {
		try {
			initCheck("startScreenSaver");
			mService2.startScreenSaver();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
	}

	/**
	 * Get status of the storage device
	 */
	public int getStorageDeviceStatus() {
		int status = 0;
		try {
			initCheck("getStorageDeviceStatus");
			status = mService.getStorageDeviceStatus();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
		}
		return status;
	}

	/**
	 * Get coin battery ADC value
	 *
	 * @return  battery ADC value
	 */
	public int getCoinBatteryADC() throws CtSystemException {
		int status = 513;
		int cbat[] = new int[1];
		try {
			initCheck("getCoinBatteryADC");
			status = mService.getCoinBatteryADC(cbat);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			init(0);
			// Both a thrown call and a nonzero status become 514, so the service's own status code
			// is dropped.
			throw new CtSystemException(514);
		}
		if (status!=0) {
			throw new CtSystemException(514);
		}
		return cbat[0];
	}
}
