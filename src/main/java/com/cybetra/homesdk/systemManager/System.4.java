package com.cybetra.homesdk.systemManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * System is not a singleton.
 */
public class System extends AccountManager
{
    /**
     * Because this class is named System, an unqualified System inside it means this class. Calls
     * to the JDK class must be written as java.lang.System.
     */
    private static final String ACTION_ENABLE_ACCESSIBILITY_SERVICES = ACTION + "ENABLE_ACCESSIBILITY_SERVICES";
    private static final String ACTION_SET_DPI = ACTION + "SET_DPI";
    private static final String ACTION_SET_RANDOMIZED_WIFI_MAC = ACTION + "SET_RANDOMIZED_WIFI_MAC";
    private static final String ACTION_SET_IDLE_MODE = ACTION + "SET_IDLE_MODE";
    private static final String ACTION_ENABLE_IDLE_MODE_TILE  = ACTION + "ENABLE_IDLE_MODE_TILE";
    private static final String ACTION_SET_NTP_SERVER_TIME = ACTION + "SET_NTP_SERVER_TIME";
    private static final String ACTION_GET_NTP_SERVER_TIME = ACTION + "GET_NTP_SERVER_TIME";
    private static final String ACTION_SET_SCREEN_SIZE = ACTION + "SET_SCREEN_SIZE";
    private static final String ACTION_SILENT_SET_DEFAULT_LAUNCHER = ACTION + "SILENT_SET_DEFAULT_LAUNCHER";
    private static final String ACTION_SET_SMALLEST_PIXEL_WIDTH = ACTION + "SET_SMALLEST_PIXEL_WIDTH";
    private static final String ACTION_GET_SMALLEST_PIXEL_WIDTH = ACTION + "GET_SMALLEST_PIXEL_WIDTH";
    private static final String ACTION_SET_DISPLAY_SIZE = ACTION + "SET_DISPLAY_SIZE";
    private static final String ACTION_SET_FONT_SIZE = ACTION + "SET_FONT_SIZE";
	/**
	 * This is the directory that setReservedLogSpace prunes when the reserved space shrinks.
	 */
	private static final String ELO_LOG_UPLOAD_DIR = ELO_LOG_DIR + "/Logs";

    /**
     * Internal String constants
     */
    private final String ACTION_SET_RESERVE_LOG_SPACE = ACTION + "SET_RESERVE_LOG_SPACE";
    private final String ACTION_SET_MULTI_CLIENT_IME = ACTION + "SET_MULTI_CLIENT_IME";
    private final String ACTION_GET_MULTI_CLIENT_IME = ACTION + "GET_MULTI_CLIENT_IME";
    private final String ACTION_REGISTER_KEY_EVENT_LISTENER = ACTION + "REGISTER_KEY_EVENT_LISTENER";
    private final String ACTION_CLEAR_APP_CACHE_USERDATA = ACTION + "CLEAR_APP_CACHE_USERDATA";
    /**
     * Used only as the prefix of the 323 error text sent to the handler, never as an intent
     * action.
     */
    private final String RESPONSE_CLEAR_APP_CACHE_USERDATA = ACTION + "RESPONSE_CLEAR_APP_CACHE_USERDATA";

	public void captureScreenShot(Context context, String token, Handler handler, String fileName) {
		// A null fileName throws NullPointerException. An empty one is answered with 301 and no
		// screenshot is taken.
		if (fileName.isEmpty()) {
			sendMessage(handler, 301, "Filename cannot be empty.");
		} else {
			takeScreenshot(context, token, true, handler, fileName);
		}

	}

	public void setAccessibilityService(Context context, String token, String packageName, boolean enabled,
										Handler handler ){
		// This is sent without verifyToken, unlike the other service requests in this class.
		Intent intent = getEloIntentWithFlag(context, token, ACTION_ENABLE_ACCESSIBILITY_SERVICES);
		intent.putExtra( "package_name", packageName );
		intent.putExtra( "enabled", enabled );

		// Set the target OS service
		intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

		// Send it through the OS
		startService( context, intent, handler);

	}

	/**
	 * Deletes old log files only when the requested size is below the current
	 * persist.sys.reserved_log_space value, or below 144 when that property is empty. Either way,
	 * the new size is always sent to the service.
	 */
	public void setReservedLogSpace(Context context, String token, String ReservedLogSpaceInMb,
									Handler handler) {
		verifyToken(context, token, handler, (token1) -> {
			String storedUserID = "144";
			if (!TextUtils.isEmpty(readSystemProperty("persist.sys.reserved_log_space"))) {
				storedUserID =  readSystemProperty("persist.sys.reserved_log_space");
			}

			// A value that is not a whole number throws NumberFormatException here, inside the
			// callback, so no intent is sent. The property value is parsed the same way.
			if (Integer.parseInt(ReservedLogSpaceInMb) < Integer.parseInt(storedUserID)) {

				// Example: requesting 100 MB while the stored value is 144 gives logFilesToKeep =
				// 50.
				int logFilesToKeep = Integer.parseInt(ReservedLogSpaceInMb)/2;
				Log.d("SYSTEM API", "Deleting extra log files");
				// Deletion runs on its own thread, so the intent below is sent without waiting for
				// any file to be removed.
				new Thread(() -> {
					File folder = new File(ELO_LOG_UPLOAD_DIR);
					if (folder.isDirectory()) {
						File[] fileList = folder.listFiles();

						/** Sort list by date modified from newest to oldest so
                         * the oldest files beyond the keep count can be removed
                         */
						try {
							// listFiles returns null on an I/O error. requireNonNull then throws
							// into the catch below, and nothing is deleted. Sorting newest first
							// makes the index follow age, so higher indices are older files.
							Arrays.sort(Objects.requireNonNull(fileList), (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));

							for (int i = 0; i < fileList.length; i++) {

								/** delete older files past the keep count
								 */
								if (i > logFilesToKeep) {
									boolean isFileDeleted = fileList[i].delete();
									if (!isFileDeleted) {
										Log.e("SYSTEM API","Error deleting log file");
									}
								}
							} // end for loop
						}

						catch (Exception e) {
							e.printStackTrace();
							Log.e("SYSTEM API","Exception while deleting log files");
						}
					}
				}).start();
			}
			Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_RESERVE_LOG_SPACE);
			// The size goes out as the original String, not as a parsed int.
			intent.putExtra("reservedLogSpace", ReservedLogSpaceInMb);

			// Set the target OS service
			intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

			// Send it through the OS
			Log.d("SYSTEM API", "Set Reserved Log Space Android Q");
			startService(context, intent, handler);
		});
	}

	/**
	 * Sets the enabled state of the multi client IME.
	 *
	 * @param context - This App
	 * @param token - Encrypted app details
	 * @param ENABLE - true to enable, false to disable the multi client IME
	 * @param REBOOT - true if the device should be restarted after the IME settings modification
	 * @param handler - A Callback for verified user and async operation
	 */
	public void setMultiClientIME(Context context, String token, boolean ENABLE, boolean REBOOT,
								  Handler handler) {
		verifyToken(context, token, handler, (token1) -> {
			// On other versions this only logs. The handler gets no message, so a caller waiting
			// on it hears nothing.
			if (isQVal() || isQPerf()) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_MULTI_CLIENT_IME);
				intent.putExtra("ENABLE", ENABLE);
				intent.putExtra("REBOOT", REBOOT);
				// Sent as a fixed int together with the ENABLE and REBOOT flags.
				intent.putExtra("delay", 2);

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				Log.d("SYSTEM API", "Set Multi Client IME: " + ENABLE);
				startService(context, intent, handler);
			} else {
				PrintLog.e("setMultiClientIME - Operation is not supported in this Android version");
			}
		});
	}

	/**
	 * Register a key listener in the specified app.
	 *
	 * @param context - This App
	 * @param token - Encrypted app details
	 * @param inPACKAGE_NAME - The app package name
	 * @param inRECEIVER - The receiver for key events
	 * @param inKEYS - The key codes to listen for
	 * @param inINTERCEPT - The key interception information
	 * @param handler - A Callback for verified user and async operation
	 */
	public void setKeyListener(Context context, String token, String inPACKAGE_NAME, String inRECEIVER,
							   ArrayList<Integer> inKEYS, ArrayList<String> inINTERCEPT, Handler handler)
	{
		verifyToken(context, token, handler, (token1) -> {
			if (isQVal() || isQPerf()) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_REGISTER_KEY_EVENT_LISTENER);
				intent.putExtra("PACKAGE_NAME", inPACKAGE_NAME);
				intent.putExtra("RECEIVER", inRECEIVER);
				// The key codes and interception entries are sent as given, with no check on size
				// or content.
				intent.putIntegerArrayListExtra( "KEYS", inKEYS );
				intent.putStringArrayListExtra( "INTERCEPT", inINTERCEPT );

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				startService( context, intent, handler );
			} else {
				PrintLog.e("setKeyListener - Operation is not supported in this Android version");
			}
		});
	}

	/**
	 * Requests the current multi client IME state.
	 *
	 * @param context - This App
	 * @param token - Encrypted app details
	 * @param handler - A Callback for verified user and async operation
	 */
	public void getMultiClientIME(Context context, String token, Handler handler) {
		verifyToken(context, token, handler, (token1) -> {
			if (isQVal() || isQPerf()) {
				// Any exception while building or sending the intent is only printed. The handler
				// is not notified from this catch.
				try {
					Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_MULTI_CLIENT_IME);

					// Set the target OS service
					intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

					// Send it through the OS
					Log.d("SYSTEM API", "Get Multi Client IME");
					startService(context, intent, handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				PrintLog.e("getMultiClientIME - Operation is not supported in this Android version");
			}
		});
	}

    /**
     * Set the screen density.
     *
     * @param context App context
     * @param token User account token for permission
     * @param dpi Screen density
     * @param handler A Callback for verified user and async operation
     */
    public void setDPI(Context context, String token, int dpi, Handler handler) {
        verifyToken(context, token, handler, (token1) -> {
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_DPI);
                intent.putExtra("DPI", dpi);
                // fromSDK is sent as the String "true", not as a boolean.
                intent.putExtra("fromSDK", "true");

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set DPI Android Q: " + dpi);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setDPI - Operation is not supported in this Android version");
            }
        });
    }


    /**
     * Set the screen size.
     *
     * @param context App context
     * @param token User account token for permission
     * @param width Screen width
     * @param height Screen height
     * @param handler A Callback for verified user and async operation
     */
    public void setScreenSize(Context context, String token, int width, int height, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_SCREEN_SIZE);
                intent.putExtra("WIDTH", width);
                intent.putExtra("HEIGHT", height);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set Screen Size Android Q: " + width + "x" + height);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setScreenSize - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Set the display size.
     *
     * @param context App context
     * @param token User account token for permission
     * @param size Display size
     * @param handler A Callback for verified user and async operation
     */
    public void setDisplaySize(Context context, String token, String size, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_DISPLAY_SIZE);
                intent.putExtra("SIZE", size);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set Display Size: " + size);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setDisplaySize - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Set the font size.
     *
     * @param context App context
     * @param token User account token for permission
     * @param size Font size
     * @param handler A Callback for verified user and async operation
     */
    public void setFontSize(Context context, String token, String size, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_FONT_SIZE);
                intent.putExtra("SIZE", size);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set Font Size: " + size);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setFontSize - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Set the smallest pixel width for the screen resolution .
     *
     * @param context App context
     * @param token User account token for permission
     * @param smallestWidth Smallest pixel width
     * @param handler A Callback for verified user and async operation
     */
    public void setSmallestPixelWidth(Context context, String token, String smallestWidth, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_SMALLEST_PIXEL_WIDTH);
                intent.putExtra("SMALLEST_WIDTH", smallestWidth);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set smallest width Android Q: " + smallestWidth);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setSmallestPixelWidth - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Get the smallest pixel width for the screen resolution .
     *
     * @param context App context
     * @param token User account token for permission
     * @param handler A Callback for verified user and async operation
     */
    public void getSmallestPixelWidth(Context context, String token, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_SMALLEST_PIXEL_WIDTH);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Get smallest pixel width Android Q");
                startService(context, intent, handler);
            } else {
                PrintLog.e("getSmallestPixelWidth - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Silently set the default launcher.
     *
     * @param context App context
     * @param token User account token for permission
     * @param packageName package name of the launcher
     * @param handler A Callback for verified user and async operation
     */
    public void silentSetDefaultLauncher(Context context, String token, String packageName, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SILENT_SET_DEFAULT_LAUNCHER);
                intent.putExtra("PACKAGE_NAME", packageName);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set Default Launcher Android Q");
                startService(context, intent, handler);
            } else {
                // Unlike the other version-gated methods in this class, this branch also tells the
                // handler, with code 324.
                PrintLog.e("silentSetDefaultLauncher - Operation is not supported in this Android version");
                sendMessage(handler, 324,
                        "This API is available only on Android 10");
            }
        });
    }

    /**
     * Clear the cache and user data of the specified app.
     *
     * @param context App context
     * @param token User account token for permission
     * @param packageName package name
     * @param handler A Callback for verified user and async operation
     */
    public void clearAppCacheUserData(Context context, String token, String packageName, Handler handler){

		Log.d("SYSTEM API", "Verifying token");
		verifyToken(context, token, handler, token1 -> {
            ArrayList<String> pkgNameArray;
			Log.d("SYSTEM API", "Token Verified");
			boolean appInstalled = true;

			// Only the comma path strips whitespace from each name. A single name without a comma
			// is checked and sent exactly as given.
			if (packageName.contains(",")) {
				// String.split drops trailing empty strings, so "a,b," yields two names. An inner
				// empty entry, as in "a,,b", stays in the list and is checked as the package "".
				pkgNameArray = new ArrayList<>(Arrays.asList(packageName.split(",")));

				for (int i = 0; i < pkgNameArray.size(); i++) {
					String pkgName = pkgNameArray.get(i);
					Log.d("SYSTEM API", "clear app cache" + pkgName);

					pkgName = pkgName.replaceAll("\\s", "");
					// Stops at the first unknown package and reports it with 323. No intent is
					// sent for any of the names, including the valid ones checked before it.
					if (!appInstalled(pkgName, context)) {
                        sendMessage(handler, 323,
                                RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + pkgName +
                                " given");
						appInstalled = false;
						break;
					}
					else
					{
						// Writes the whitespace-stripped name back, so the list that is sent holds
						// the cleaned names.
						pkgNameArray.set(i, pkgName);
					}
				}
			}
			else
			{
				if (!appInstalled(packageName, context)) {
                    sendMessage(handler, 323,
                            RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + packageName +
                            " given");
					appInstalled = false;
				}
				// The list is built even when the package is unknown, but appInstalled is false
				// then, so it is never sent.
				pkgNameArray = new ArrayList<>();
				pkgNameArray.add(packageName);
			}
			if (appInstalled) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_CLEAR_APP_CACHE_USERDATA);
				intent.putStringArrayListExtra("PACKAGE_NAMES", pkgNameArray);

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				Log.d("SYSTEM API", "Clear App Cache and User Data");
				startService(context, intent, handler);
			}
        });
    }

    /**
     * Clear the cache and user data of all apps except the given ones.
     *
     * @param context App context
     * @param token User account token for permission
     * @param packageName package names to exclude, comma separated
     * @param handler A Callback for verified user and async operation
     */
    public void clearAllAppCacheUserData(Context context, String token, String packageName, Handler handler){
		Log.d("SYSTEM API", "Verifying token");
        verifyToken(context, token, handler, token1 -> {
			ArrayList<String> pkgNameArray;
			Log.d("SYSTEM API", "Token Verified");
			boolean appInstalled = true;
			// A null or empty packageName leaves the exception list empty, so the request covers
			// every app with no exclusions.
			if (!TextUtils.isEmpty(packageName) && !packageName.equals("")) {
				if (packageName.contains(",")) {
					pkgNameArray = new ArrayList<>(Arrays.asList(packageName.split(",")));

					for (int i = 0; i < pkgNameArray.size(); i++) {
						String pkgName = pkgNameArray.get(i);
						Log.d("SYSTEM API", "clear app cache" + pkgName);

						pkgName = pkgName.replaceAll("\\s", "");
						// Same rule as in clearAppCacheUserData: one unknown excluded package
						// cancels the whole request after sending 323.
						if (!appInstalled(pkgName, context)) {
							sendMessage(handler, 323,
									RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + pkgName +
									" given");
							appInstalled = false;
							break;
						}
						else
						{
							pkgNameArray.set(i, pkgName);
						}
					}
				}
				else
				{
					if (!appInstalled(packageName, context)) {
						sendMessage(handler, 323,
								RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + packageName +
								" given");
						appInstalled = false;
					}
					pkgNameArray = new ArrayList<>();
					pkgNameArray.add(packageName);
				}
			}
			else
			{
				pkgNameArray = new ArrayList<>();
			}
			if (appInstalled) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_CLEAR_APP_CACHE_USERDATA);
				// Here the names are exclusions, under PACKAGE_EXCEPTIONS, rather than targets as
				// in clearAppCacheUserData. The ALL_APPS extra marks the request as covering all
				// apps.
				intent.putStringArrayListExtra("PACKAGE_EXCEPTIONS", pkgNameArray);
				intent.putExtra("ALL_APPS", "app_apps");

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				Log.d("SYSTEM API", "Clear All App Cache and User Data");
				startService(context, intent, handler);
			}
        });
    }

	/**
	 * Enable or disable the randomized Wi-Fi MAC address.
	 *
	 * @param context App context
	 * @param token   User account token for permission
	 * @param status  0= disable ...1 = Enable RandomWifiMacAddress
	 * @param handler A Callback for verified user and async operation
	 */
	public void enableRandomWifiMacAddress( Context context, String token, int status, Handler handler) {

		verifyToken(context, token, handler, (token1) -> {
			if (isQPerf() || isQVal()) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_RANDOMIZED_WIFI_MAC);
				// status is passed through unchecked. The documented values are 0 to disable and 1
				// to enable.
				intent.putExtra("MAC", status);

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				startService(context, intent, handler);
			} else {
				PrintLog.e("setMAC - Operation is not supported in this Android version");
			}
		});
	}

	/**
	 * Returns true only when PackageManager knows the package. NameNotFoundException is turned
	 * into false. Any other exception from getPackageInfo propagates to the caller.
	 */
	private boolean appInstalled(String pkgName, Context context)
	{
		PackageManager pm = context.getPackageManager();
		try
		{
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Enable IDLE Mode
	 * @param context App context
	 * @param token User account token for permission
	 * @param enable - true and restart for Enabling idle mode, false and restart for disabling idle mode
	 * @param handler - A Callback for verified user and async operation
	 */
	public void setIdleMode( Context context, String token, boolean enable, Handler handler )
	{
		// Unlike most methods here, there is no isQPerf or isQVal check, so the intent is sent on
		// every version.
		verifyToken(context, token, handler, (token1) -> {
			Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_IDLE_MODE);
			intent.putExtra("KEY_IDLE_MODE", enable);

			// Set the target OS service
			intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

			// Send it through the OS
			Log.d("SYSTEM API", "Set IDLE Mode " + enable);
			startService( context, intent, handler );
		});
	}

	/**
	 * Enable IDLE Mode Tile
	 * @param context App context
	 * @param token User account token for permission
	 * @param enable - true and refresh shade for Enabling idle mode tile, false and refresh shade for disabling idle mode tile
	 * @param handler - A Callback for verified user and async operation
	 */
	public void enableIdleModeTile(Context context, String token, boolean enable, Handler handler )
	{
		verifyToken(context, token, handler, (token1) -> {
			// Only the exact string "true" enables this call. A missing or different property
			// value is answered with 414 and no intent.
			String stdandroidState = readSystemProperty("persist.sys.stdandroid");
			if(!"true".equals(stdandroidState)) {
				PrintLog.e("enableIdleModeTile - Operation is not supported in this mode");
				sendMessage(handler, 414, "Idle mode tile not available in" +
								" cybetra control and core modes");
			} else {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_ENABLE_IDLE_MODE_TILE);
				// The flag is sent as the String "true" or "false", unlike setIdleMode, which
				// sends a boolean extra.
				intent.putExtra("KEY_IDLE_MODE_TILE", (!enable) ? "false" : "true");

				// Set the target OS service
				intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

				// Send it through the OS
				Log.d("SYSTEM API", "enable IDLE Mode Tile" + enable);
				startService( context, intent, handler );
			}
		});
	}

	/**
	 * set NTP Server Url
	 * @param context App context
	 * @param token User account token for permission
	 * @param ntpURL - NTP server url
	 *                ("pool.ntp.org")
	 * @param reboot - Reboot system to apply changes after setting url "true" and if reboot is not required pass "false"
	 * @param handler - A Callback for verified user and async operation
	 */
	public void setNtpServerURL(Context context, String token, String ntpURL, Boolean reboot, Handler handler )
	{
		verifyToken(context, token, handler, (token1) -> {
			// The empty check runs after token verification, so an empty URL still needs a valid
			// token before 341 is returned. A null URL throws NullPointerException here instead.
			if (ntpURL.isEmpty()) {
				sendMessage(handler, 341, "Error:NTP Url is Empty");
			} else {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_NTP_SERVER_TIME);
				intent.putExtra("ntp_url", ntpURL);
				intent.putExtra("reboot_req", reboot);

				// Set the target OS service
				intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

				// Send it through the OS
				Log.d("SYSTEM API", "Set NTP Server Url " + ntpURL);
				startService( context, intent, handler );
			}
		});
	}

	/**
	 * get NTP Server Url
	 * @param context App context
	 * @param token User account token for permission
	 * @param handler - A Callback for verified user and async operation
	 */
	public void getNtpServerURL(Context context, String token, Handler handler )
	{
		// There is no version check. The result comes back through the handler passed to
		// startService.
		verifyToken(context, token, handler, (token1) -> {
			Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_NTP_SERVER_TIME);
			// Set the target OS service
			intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

			// Send it through the OS
			Log.d("SYSTEM API", "get NTP Server Url ");
			startService( context, intent, handler );
		});
	}
}
