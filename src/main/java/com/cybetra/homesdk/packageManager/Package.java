/*
 * Sends package-management requests to an outside service and turns the service's replies into
 * messages on a caller's Handler. The requests cover silent install and uninstall, enabling and
 * disabling packages, killing a process, whitelist rules, per-package permission whitelisting and
 * app autostart pinning. Most public entry points pass their work to verifyToken as a callback.
 * That work checks its inputs locally, registers a BroadcastReceiver for the reply action, stores
 * the Handler, and then starts the service or sends an ordered broadcast. Each receiver checks the
 * action with isValidTokenAction, matches the reply against subjectPackageName or a bundle key,
 * unregisters itself and sends a result code. ListenerHandler and subjectPackageName are static
 * and shared by four receivers, so a newer request replaces what an older, unanswered one will
 * read.
 */
package com.cybetra.homesdk.packageManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends AccountManager to reuse its token check, intent builders, filter builder and
 * sendMessage. The static instance gives callers one shared object, so its receivers and
 * permissionHandler are shared as well.
 */
public class Package extends AccountManager {

    //region Member Variables
    public static Package instance = new Package();

    /**
     * Handler of the most recent install, uninstall, status-change or whitelist-rule request.
     * Those four receivers all read it. Because it is static, a later registration replaces it for
     * every receiver still waiting.
     */
    private static Handler ListenerHandler;
    /**
     * Name the install, uninstall and status receivers compare replies against. pkgNameRetriever
     * sets it from the APK, and the uninstall and status registrations set it from their argument.
     * The install path for QVal or QPerf devices never sets it and never reads it.
     */
    private static String subjectPackageName;

    /**
     * Full literal action rather than one built from ACTION. The install receiver's filter only
     * fires if the service broadcasts exactly this text.
     */
    private static final String ACTION_PACKAGE_ADDED_STATUS = "com.elotouch.ic.athens.action.PACKAGE_ADDED_STATUS";
    /**
     * Request actions sent to the service. Each has a matching status or RESPONSE_ constant that
     * names the reply the receiver filters on.
     */
    private static final String ACTION_INSTALL_PACKAGE_SILENT = ACTION + "INSTALL_PACKAGE_SILENT";
    private static final String ACTION_UNINSTALL_PACKAGE_SILENT = ACTION + "UNINSTALL_PACKAGE_SILENT";
    private static final String ACTION_PACKAGE_REMOVED_STATUS = ACTION + "PACKAGE_REMOVED_STATUS";
    private static final String ACTION_WHITELIST_RULE_SUCCEED = "com.elotouch.ic.athens.action.WHITELIST_RULE_SUCCEED";
    private static final String ACTION_PACKAGE_STATUS_CHANGE = ACTION + "PACKAGE_STATUS_CHANGE";
    private static final String ACTION_PACKAGE_DISABLED = "com.elotouch.ic.athens.action.PACKAGE_DISABLED";
    private static final String ACTION_PACKAGE_ENABLED = "com.elotouch.ic.athens.action.PACKAGE_ENABLED";
    private static final String ACTION_KILL_PACKAGE_PROCESS = ACTION + "KILL_PACKAGE_PROCESS";
    private static final String ACTION_SET_WHITELIST_PKG_APP_PERMISSION = ACTION + "SET_WHITELIST_PKG_APP_PERMISSION";
    /**
     * One of three reply actions that startService registers permissionListener for. Any reply
     * other than the signature-permission and autostart ones is decoded as a numeric whitelist
     * result.
     */
    private static final String RESPONSE_SET_WHITELIST_PKG_APP_PERMISSION = ACTION + "RESPONSE_SET_WHITELIST_PKG_APP_PERMISSION";
    private static final String ACTION_CLEAR_WHITELIST_PKG_APP_PERMISSION = ACTION + "CLEAR_WHITELIST_PKG_APP_PERMISSION";
    private static final String ACTION_SET_WHITELIST_RULE = ACTION + "SET_WHITELIST_RULE";
    private static final String ACTION_SET_WHITELIST_PKG_SIG_PERMISSION = ACTION + "SET_WHITELIST_PKG_SIG_PERMISSION";
    private static final String ACTION_APP_AUTO_START_PIN = ACTION + "APP_AUTO_START_PIN";
    private static final String RESPONSE_ACTION_APP_AUTO_START_PIN = ACTION + "RESPONSE_APP_AUTO_START_PIN";
    private static final String ACTION_APP_REMOVE_AUTO_START_PIN = ACTION + "APP_REMOVE_AUTO_START_PIN";

    /**
     * Reply to SetPackageNameandPermission. permissionListener forwards its RESPONSE_VALUE text
     * unchanged under SET_PACKAGE_NAME_PERMISSION_RESULT_CODE.
     */
    private static final String RESPONSE_SET_WHITELIST_PKG_SIG_PERMISSION = ACTION + "RESPONSE_SET_WHITELIST_PKG_SIG_PERMISSION";
    private static final String ACTION_GET_PINNED_APP_STATUS = ACTION + "GET_PINNED_APP_STATUS";

    private static final String TAG = "Package Manager API";
    /**
     * Every intent sent through startService, and the other service starts here, are addressed
     * explicitly to this package and service class. On pre-Oreo builds, install and uninstall use
     * an ordered broadcast instead.
     */
    private static final String ELO_API_PKG = "com.elo.secure";
    private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";

    /**
     * Instance field, unlike ListenerHandler. startService sets it on each call and
     * permissionListener reads it, so only the most recent startService caller gets replies.
     */
    private Handler permissionHandler;

    /**
     * Result codes to be sent back
     */
    public static final int INSTALL_LISTENER_REGISTERED = 70;
    public static final int UNINSTALL_LISTENER_REGISTERED = 71;
    /**
     * Codes passed to sendMessage with each reply text. LISTENER_REGISTRATION_ERROR covers
     * validation and registration failures for several APIs. INSTALLER_RESULT_CODE is shared by
     * both install and uninstall outcomes, so the text is what tells them apart.
     */
    public static final int LISTENER_REGISTRATION_ERROR = 80;
    public static final int INSTALLER_RESULT_CODE = 83;
    public static final int INSTALL_LISTENER_UNREGISTERED = 77;
    public static final int UNINSTALL_LISTENER_UNREGISTERED = 78;
    public static final int PACKAGE_STATUS_CHANGE_LISTENER_CODE = 202;
    public static final int PACKAGE_STATUS_CHANGE_CODE = 203;
    public static final int STOP_PROCESS_CODE = 201;
    public static final int APP_AUTO_START_PINNING_CODE = 207;
    public static final int PACKAGE_STATUS_RESULT_CODE = 204;
    public static final int SET_WHITELIST_APP_PERMISSION_RESULT_CODE = 205;
    public static final int SET_PACKAGE_NAME_PERMISSION_RESULT_CODE = 208;
    public static final int SET_WHITELIST_RULE_RESULT_CODE = 206;
    //endregion

    //region Package Whitelist API
    // Method entry point to enable whitelist package settings
    public void enableWhitelistPackages(Context context, String apiToken, String packageRules, Handler handlerPkg) {
        // packageRules must be empty or JSON array text, as setPackageWhitelistRuleWork parses it.
        // state true writes whitelistStatus Enable into the payload.
        verifyToken(context, apiToken, handlerPkg, response -> registerWhitelistPackagesListenerWork(context, apiToken, packageRules, handlerPkg, true));
    }

    // Method entry point to disable whitelist package settings
    public void disableWhitelistPackages(Context context, String apiToken, Handler handlerPkg) {
        // Passes an empty rule string, so the payload carries rulePackages as an empty string and
        // whitelistStatus Disable.
        verifyToken(context, apiToken, handlerPkg, response -> registerWhitelistPackagesListenerWork(context, apiToken, "", handlerPkg, false));
    }
    //endregion

    //region Package Install API
    // Method entry point to  install a package silently.
    public void silentPackageInstall(Context context, String apiToken, String filePath, Handler handlerPkg) {
        // filePath must name an existing, readable APK. registerPackageInstallListenerWork checks
        // this before anything is sent.
        verifyToken(context, apiToken, handlerPkg, response -> registerPackageInstallListenerWork(context, apiToken, filePath, handlerPkg));
    }


    //endregion

    //region Package Uninstall API
    public void SetPackageNameandPermission(Context context, String apiToken, String packageName,String packagePermission, Handler handlerPkg) {
        // Unlike most entry points, this one does not go through verifyToken; apiToken is only
        // placed on the intent by getEloIntentWithFlag. A null packageName or packagePermission
        // throws a NullPointerException in the first check, and the general catch reports that as
        // the failure message.
        try {
            // PermissionInfo.getProtection exists from API 28. On older versions the method
            // replies with an error and never contacts the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.d(TAG, "packagePermission" + packagePermission);
                Log.d(TAG, "packageName" + packageName);
                if ((packageName.isEmpty() || packagePermission.isEmpty())) {
                    Log.d(TAG, "SetPackageNameandPermission - packageName or packagePermission is null");
                    sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "packageName or packagePermission is null.");
                } else {
                    // Permissions are separated by colons, so "a.P1:b.P2" gives two lookups. The
                    // service receives the whole original string, not the split array.
                    String[] permission = packagePermission.split(":");
                    for (String perm : permission) {
                        // getProtection returns the base protection level with its flag bits
                        // removed. An unknown permission name throws NameNotFoundException, which
                        // the first catch reports as invalid.
                        int permProtection = context.getPackageManager().getPermissionInfo(perm, 0).getProtection();
                        // Every listed permission must be signature-level. The first one that is
                        // not ends the method with nothing sent; for example, a dangerous
                        // permission in second place fails even though the first passed.
                        if (permProtection != PermissionInfo.PROTECTION_SIGNATURE)  {
                            Log.d(TAG, perm + " does not have privileged protection level");
                            sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, perm + " is not privileged permission");
                            return;
                        }
                    }

                    // startService addresses the intent again, stores handlerPkg and registers
                    // permissionListener. The result then arrives as
                    // RESPONSE_SET_WHITELIST_PKG_SIG_PERMISSION under code 208.
                    Intent packageIntent = getEloIntentWithFlag(context, apiToken, ACTION_SET_WHITELIST_PKG_SIG_PERMISSION);
                    packageIntent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
                    packageIntent.putExtra("WHITELIST_PKG_NAME", packageName);
                    packageIntent.putExtra("WHITELIST_SIG_PERM", packagePermission);
                    startService(context, packageIntent, handlerPkg);
                }
            } else {
                Log.d(TAG, "This API is not supported on this android version");
                sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "This API is not supported on this android version");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "Exception:Invalid Permission");
            sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "This permission is invalid");
        }  catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
            sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "Package Whitelisted for sig perm: Failed");
        }
    }


    // Method entry point to  uninstall a package silently.
    public void silentPackageUninstall(Context context, String apiToken, String packageName, Handler handlerPkg) {
        // registerPackageUnInstallListenerWork requires the package to be installed already.
        // Otherwise it replies with LISTENER_REGISTRATION_ERROR and sends no request.
        verifyToken(context, apiToken, handlerPkg, response -> registerPackageUnInstallListenerWork(context, apiToken, packageName, handlerPkg));
    }
    //endregion

    //region Package Status and STOP API


    // Method entry point to stop the  background process
    public void stopPackage(Context context, String apiToken, String packageName, Handler handlerPkg) {
        // killPackage replies as soon as the request is sent and does not wait for any
        // confirmation from the service.
        verifyToken(context, apiToken, handlerPkg, response -> killPackage(context, apiToken, packageName, handlerPkg));
    }


    // Method entry point to disable a package.
    public void disablePackage(Context context, String apiToken, String packageName, Handler handlerPkg) {
        // The lookup runs before the settings check. A missing package is therefore reported as
        // not installed, even for com.android.settings. Refusals and "already" states use
        // PACKAGE_STATUS_CHANGE_CODE. The final result arrives later from
        // packageStatusChangeListener as PACKAGE_STATUS_RESULT_CODE.
        verifyToken(context, apiToken, handlerPkg, response -> {
            boolean isCurrentlyEnabled = false;
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                isCurrentlyEnabled = ai.enabled;
                // com.android.settings is refused here. enableDisableSettingsPackage is the only
                // entry point that changes it, and only after a confirmation dialog when
                // disabling.
                if (packageName.equals("com.android.settings")) {
                    Log.d(TAG, "Don't disable this package as it's part of default whitelist :: " + packageName);
                    sendMessage(handlerPkg, PACKAGE_STATUS_CHANGE_CODE, "Don't disable this package as it's part of default whitelist :: " + packageName);
                    return;
                }
                if (isCurrentlyEnabled) {
                    Log.d(TAG, "Disabling Package");
                    packageStatusChangeListener(context, apiToken, packageName, false, handlerPkg);
                } else {
                    Log.d(TAG, "Package is already disabled");
                    sendMessage(handlerPkg, PACKAGE_STATUS_CHANGE_CODE, "Package is already disabled.");
                }
            } catch (PackageManager.NameNotFoundException e) {
                PrintLog.e("getPackageStatus >> " + e.getMessage());
                sendMessage(handlerPkg, PACKAGE_STATUS_CHANGE_CODE, packageName + " is not installed or invalid package name was provided");
                e.printStackTrace();
            }
        });
    }

    /**
     * An Activity is needed because the disable path shows an AlertDialog. Only the exact text
     * "disable" disables; any other value, including "Disable", takes the enable branch. A null
     * isAppEnable throws NullPointerException, which the NameNotFoundException catch here does not
     * handle.
     */
    public void enableDisableSettingsPackage(String apiToken, Activity activity, String isAppEnable, Handler handlerPkg) {
        verifyToken(activity.getApplicationContext(), apiToken, handlerPkg, response -> {
            String packageName = "com.android.settings";
            boolean isCurrentlyEnabled = false;
            try {
                ApplicationInfo ai = activity.getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
                isCurrentlyEnabled = ai.enabled;
                if (isAppEnable.equals("disable")) {
                    if (isCurrentlyEnabled) {
                        Log.d(TAG, "Disabling Package");
                        // Disabling waits for the user to press OK. If the dialog is dismissed any
                        // other way, handlerPkg receives no message at all.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("Are you sure you want to disable the com.android.settings package? This may increase the risk of system crashes and cause other system issues.");
                        builder.setTitle("Warning Alert!");
                        builder.setPositiveButton("OK", (dialog, id) -> {
                            // Disable the package here
                            packageStatusChangeListener(activity.getApplicationContext(), apiToken, packageName, false, handlerPkg);
                            // closing the dialog box
                            dialog.cancel();
                        });
                        // Show the Alert dialog
                        builder.show();
                    } else {
                        Log.d(TAG, "Package is already disabled");
                        sendMessage(handlerPkg, PACKAGE_STATUS_CHANGE_CODE, "Package is already disabled.");
                    }
                } else {
                    if (isCurrentlyEnabled) {
                        Log.d(TAG, "Package is already enabled");
                        sendMessage(handlerPkg, PACKAGE_STATUS_CHANGE_CODE, "Package is already enabled");
                    } else {
                        Log.d(TAG, "Enabling package");
                        packageStatusChangeListener(activity.getApplicationContext(), apiToken, packageName, true, handlerPkg);
                    }

                }
            } catch (PackageManager.NameNotFoundException e) {
                PrintLog.e("getPackageStatus >> " + e.getMessage());
                sendMessage(handlerPkg, PACKAGE_STATUS_CHANGE_CODE, packageName + " is not installed or " +
                        "Invalid package name was provided");
                e.printStackTrace();
            }
        });
    }


    // Method entry point to enable a package.
    public void enablePackage(Context context, String apiToken, String packageName, Handler handlerPkg) {
        // Mirrors disablePackage. The settings package is refused before its enabled state is
        // considered, so it is refused even when it is currently disabled.
        verifyToken(context, apiToken, handlerPkg, response -> {
            boolean isCurrentlyEnabled = false;
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                isCurrentlyEnabled = ai.enabled;
                if (packageName.equals("com.android.settings")) {
                    Log.d(TAG, "Don't enable this package as it's part of default whitelist :: " + packageName);
                    sendMessage(handlerPkg, PACKAGE_STATUS_CHANGE_CODE, "Don't enable this package as it's part of default whitelist :: " + packageName);
                    return;
                }
                if (isCurrentlyEnabled) {
                    Log.d(TAG, "Package is already enabled");
                    sendMessage(handlerPkg, PACKAGE_STATUS_CHANGE_CODE, "Package is already enabled");
                } else {
                    Log.d(TAG, "Enabling package");
                    packageStatusChangeListener(context, apiToken, packageName, true, handlerPkg);
                }
            } catch (PackageManager.NameNotFoundException e) {
                PrintLog.e("getPackageStatus >> " + e.getMessage());
                sendMessage(handlerPkg, PACKAGE_STATUS_CHANGE_CODE, packageName + " is not installed or " +
                        "Invalid package name was provided");
                e.printStackTrace();
            }
        });
    }


    // Method entry point to get the enabled/disabled status of a package
    public void getPackageStatus(Context context, String apiToken, String packageName, Handler handlerPkg) {
        // The lambda passes three arguments, so it calls the private overload of the same name,
        // not this method again.
        verifyToken(context, apiToken, handlerPkg, response -> getPackageStatus(context, packageName, handlerPkg));
    }
    //endregion

    //region Application Autostart pinner API

    /**
     * Set packages to autostart after pinned mode.
     *
     * @param context     Context of the Activity.
     * @param newPassword A new password string to set.
     * @param oldPassword An old password string.
     * @param packages    packages to start after pinned mode.
     */
    public void setAppAutostartPinned(Context context, String apiToken, String newPassword, String oldPassword, String packages, Handler handlerPkg) {
        // Uses getEloIntent rather than getEloIntentWithFlag. The service's
        // RESPONSE_APP_AUTO_START_PIN reply is forwarded as APP_AUTO_START_PINNING_CODE with its
        // RESPONSE_VALUE text.
        verifyToken(context, apiToken, handlerPkg, response -> {
            PrintLog.d("setAppAutostartPined");
            Intent autoStartIntent = getEloIntent(context, apiToken, ACTION_APP_AUTO_START_PIN);
            autoStartIntent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            autoStartIntent.putExtra("PACKAGES", packages);
            autoStartIntent.putExtra("NEW_PASSWORD", newPassword);
            autoStartIntent.putExtra("OLD_PASSWORD", oldPassword);
            startService(context, autoStartIntent, handlerPkg);
        });
    }

    /**
     * Removes the packages that add to the autostart list after pinned mode.
     *
     * @param context Context of the Activity.
     * @param tempUnlock Temporary unlock flag passed to the service.
     * @param password Password string to validate authentication.
     */
    public void removeAppAutostartPinned(Context context, String apiToken, String password, boolean tempUnlock, Handler handlerPkg) {
        // tempUnlock is sent as a boolean extra. The reply goes through permissionListener like
        // the other startService requests.
        verifyToken(context, apiToken, handlerPkg, response -> {
            PrintLog.d("removeAppAutostartPinned");
            Intent autoStartIntent = getEloIntent(context, apiToken, ACTION_APP_REMOVE_AUTO_START_PIN);
            autoStartIntent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            autoStartIntent.putExtra("PASSWORD", password);
            autoStartIntent.putExtra("TEMPUNLOCK", tempUnlock);
            startService(context, autoStartIntent, handlerPkg);
        });
    }

    /**
     * Carries no extras beyond those getEloIntent adds. The status comes back through
     * permissionListener.
     */
    public void getAppAutoStartPinnedStatus(Context context, String apiToken, Handler handlerPkg) {
        verifyToken(context, apiToken, handlerPkg, response -> {
            PrintLog.d("getAppAutostartPinnedStatus");
            Intent autoStartIntent = getEloIntent(context, apiToken, ACTION_GET_PINNED_APP_STATUS);
            autoStartIntent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            startService(context, autoStartIntent, handlerPkg);
        });
    }
    //endregion

    /******************************* SDK FUNCTIONS **********************************/



    //region Installer functions

    // Register package install listener.
    private void registerPackageInstallListenerWork(Context context, String apiToken, String filePath, Handler handlerPkg) {
        // Checks run in order: a path is present, the file exists, the context is present, and the
        // APK is readable. The first failure sends LISTENER_REGISTRATION_ERROR and nothing is
        // registered.
        PrintLog.i("registerPackageInstallListener");
        if (filePath == null || filePath.isEmpty()) {
            PrintLog.e("apkPath is null, cannot continue with listener registration. provided apkPath: '" + filePath + "'");
            sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "apkPath was null/empty. provided apkPath: '" + filePath + "'");
        } else {
            File packageFile = new File(filePath);
            if (!packageFile.exists()) {
                PrintLog.e("File not found at given location.");
                sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "File not found at given location.");
            } else {
                if (context == null) {
                    PrintLog.e("registerPackageInstallListener - context is null");
                    sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "context was null.");
                } else if (!isQPerf() && (!isQVal() && !pkgNameRetriever(filePath, context))) {
                    PrintLog.e("Package info not for given file.");
                    sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "Invalid APK file.");
                } else {
                    try {
                        IntentFilter packageAddedFilter = getIntentFilter(ACTION_PACKAGE_ADDED_STATUS);
                        // The receiver is registered before the install is requested, so it is
                        // already listening when the request is sent.
                        context.registerReceiver(packageInstallListener, packageAddedFilter);
                        ListenerHandler = handlerPkg;
                        PrintLog.d("Install listener is registered.");
                        silentPackageInstallWork(context, apiToken, filePath);
                    } catch (Exception e) {
                        PrintLog.e("registerPackageInstallListener - Exception:\n" + e.getMessage());
                        // The registration may or may not have succeeded before the exception. The
                        // helper unregisters and ignores the error if it had not.
                        unregisterPackageInstallAPIListener(context);
                        sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "registerPackageInstallListener - Exception:\n" + e.getMessage());
                    }
                }
            }
        }
    }

    private final BroadcastReceiver packageInstallListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageInstallListener - onReceive");
            String action = intent.getAction();
            // Ends handling here when isValidTokenAction, given the action and ListenerHandler,
            // returns false.
            if (!isValidTokenAction(action, ListenerHandler)) return;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // On QVal or QPerf devices the reported name is not matched. A RET_CODE of "1" is
                // a success that echoes the reported name; any other code, or a missing one, is a
                // failure. Both cases unregister the receiver.
                if (isQVal() || isQPerf()) {
                    String packageName = bundle.getString("PACKAGE_NAME", "");
                    String returnCode = bundle.getString("RET_CODE");
                    // Putting the literal first means a missing RET_CODE simply counts as not "1"
                    // instead of throwing.
                    if ("1".equals(returnCode)) {
                        try {
                            context.unregisterReceiver(packageInstallListener);
                            if (ListenerHandler != null)
                                sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Installation Success: " + packageName);
                        } catch (Exception e) {
                            PrintLog.e("unregisterPackageInstallListener - Exception:" + e);
                            sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "unregisterPackageInstallListener - Exception:\n" + e.getMessage());
                        }
                    } else {
                        context.unregisterReceiver(packageInstallListener);
                        sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Installation Failed");
                    }
                } else {
                    String packageName = bundle.getString("PACKAGE_NAME", "");
                    String returnCode = bundle.getString("RET_CODE");
                    PrintLog.d("PACKAGE_NAME: " + packageName + "RET_CODE: " + returnCode + " subjectPackageName >>" + subjectPackageName);
                    // This uses contains, not equals. The reported name only has to occur within
                    // the name read from the APK. A missing or other name sends nothing and leaves
                    // the receiver registered, so it keeps waiting. Any other RET_CODE reports failure.
                    if (!packageName.isEmpty() && subjectPackageName.contains(packageName) && "1".equals(returnCode)) {

                        try {
                            context.unregisterReceiver(packageInstallListener);
                            if (ListenerHandler != null)
                                sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Installation Success");
                        } catch (Exception e) {
                            PrintLog.e("unregisterPackageInstallListener - Exception:" + e);
                            sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "unregisterPackageInstallListener - Exception:\n" + e.getMessage());
                        }
                    } else if (!packageName.isEmpty() && subjectPackageName.contains(packageName)) {
                        // The failure path uses the helper, which ignores unregister errors. The
                        // success path reports such an error to the Handler instead.
                        unregisterPackageInstallAPIListener(context);
                        sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Installation Failed");
                    }
                }
            }
        }

    };


    // Install a package.
    private void silentPackageInstallWork(Context context, String apiToken, String filePath) {
        // FORCE_INSTALL is always true, and PACKAGE_URI carries the plain file path, not a content
        // Uri. The request is started directly rather than through the private startService, so
        // permissionListener is not involved and the reply reaches packageInstallListener.
        PrintLog.v("Installing package silently");
        Intent installPackageIntent = getEloIntentWithFlag(context, apiToken, ACTION_INSTALL_PACKAGE_SILENT);
        installPackageIntent.putExtra("PACKAGE_URI", filePath);
        installPackageIntent.putExtra("FORCE_INSTALL", true);
        // From Oreo on, the request goes to the service by explicit class name. Earlier versions
        // send an ordered broadcast that only receivers holding the given permission can get.
        if (onOREOPlatformAndHigher()) {
            installPackageIntent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            context.startService(installPackageIntent);
        } else
            context.sendOrderedBroadcast(installPackageIntent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
    }

    //endregion

    //region Uninstaller functions

    // Register package uninstall listener.
    private void registerPackageUnInstallListenerWork(Context context, String apiToken, String packageName, Handler handlerPkg) {
        // Context, name and installed-state checks form an else-if chain, so only the first
        // failure is reported.
        PrintLog.d("registerPackageUninstallListener");
        if (context == null) {
            PrintLog.e("registerPackageUninstallListener - context is null");
            sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "context was null.");
        } else if (TextUtils.isEmpty(packageName)) {
            PrintLog.e("registerPackageUninstallListener - packageName is empty");
            sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "packageName is empty.");
        } else if (!isPackageInstalled(context, packageName)) {
            PrintLog.e("registerPackageUninstallListener - packageName not found in system");
            sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "packageName not found in system.");
        } else {
            try {
                IntentFilter intentFilter = getIntentFilter(ACTION_PACKAGE_REMOVED_STATUS);
                // Stored before the receiver is registered, so the name is in place when any reply
                // arrives.
                subjectPackageName = packageName;
                context.registerReceiver(packageUninstallListener, intentFilter);
                ListenerHandler = handlerPkg;
                PrintLog.d("Uninstall listener is registered.");
                silentPackageUninstallWork(context, apiToken, packageName);
            } catch (Exception e) {
                PrintLog.e("registerPackageUninstallListener - Exception:" + e);
                unregisterPackageUninstallAPIListener(context);
                sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "registerPackageUninstallListener - Exception:\n" + e.getMessage());
            }
        }
    }

    private final BroadcastReceiver packageUninstallListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageUninstallListener - onReceive");
            if (!isValidTokenAction(intent.getAction(), ListenerHandler)) return;
            Bundle returnBundle = intent.getExtras();
            if (returnBundle != null) {
                String packageName = returnBundle.getString("PACKAGE_NAME", "");
                String returnCode = returnBundle.getString("RET_CODE");
                PrintLog.d("PACKAGE_NAME: " + packageName + "RET_CODE: " + returnCode + " subjectPackageName >>" + subjectPackageName);
                // Exact match apart from case: a reply naming "com.Example.App" matches
                // "com.example.app". Another name or another RET_CODE sends nothing and leaves the
                // receiver registered.
                if (subjectPackageName.equalsIgnoreCase(packageName) && "1".equals(returnCode)) {

                    try {
                        context.unregisterReceiver(packageUninstallListener);
                        if (ListenerHandler != null) {
                            PrintLog.d("send result code");
                            sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "Package Uninstallation Success");
                        }
                    } catch (Exception e) {
                        PrintLog.e("unregisterPackageUninstallListener - Exception:" + e);
                        sendMessage(ListenerHandler, INSTALLER_RESULT_CODE, "unregisterPackageUninstallListener - Exception:\n" + e.getMessage());
                    }
                }
            }
        }
    };

    /**
     * Same delivery split as silentPackageInstallWork. The reply arrives as
     * ACTION_PACKAGE_REMOVED_STATUS for packageUninstallListener.
     */
    private void silentPackageUninstallWork(Context context, String apiToken, String packageName) {
        PrintLog.v("Uninstalling package silently");
        Intent pkgUninstallIntent;
        pkgUninstallIntent = getEloIntentWithFlag(context, apiToken, ACTION_UNINSTALL_PACKAGE_SILENT);
        pkgUninstallIntent.putExtra("PACKAGE_NAME", packageName);
        if (onOREOPlatformAndHigher()) {
            pkgUninstallIntent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            context.startService(pkgUninstallIntent);
        } else
            context.sendOrderedBroadcast(pkgUninstallIntent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
    }
    //endregion

    //region Package Status functions/STOP functions

    // Register package status change listener.
    private void packageStatusChangeListener(Context context, String apiToken, String packageName, boolean status, Handler handlerPkg) {
        // Called only after disablePackage, enablePackage or enableDisableSettingsPackage have
        // confirmed that the package exists and needs the change.
        PrintLog.d("packageStatusChangeListener");

        // Here the name refers to the BroadcastReceiver field, not this method; Java keeps fields
        // and methods in separate namespaces.
        if (verifyPackageListener(context, packageName, PACKAGE_STATUS_CHANGE_LISTENER_CODE,  packageStatusChangeListener, handlerPkg)) {
            try {
                IntentFilter filter;
                String message;
                // The status picks which literal action the receiver waits for: enabling waits for
                // ACTION_PACKAGE_ENABLED, disabling for ACTION_PACKAGE_DISABLED.
                if (status) {
                    message = "packageEnableListener is registered.";
                    filter = getIntentFilter(ACTION_PACKAGE_ENABLED);
                } else {

                    message = "packageDisableListener is registered.";
                    filter = getIntentFilter(ACTION_PACKAGE_DISABLED);
                }
                // Both shared fields are set before registration, so a reply arriving as soon as
                // the receiver is live already finds them.
                subjectPackageName = packageName;
                ListenerHandler = handlerPkg;
                context.registerReceiver(packageStatusChangeListener, filter);
                PrintLog.d(message);
                packageStatusChange(context, apiToken, packageName, status);
            } catch (Exception e) {
                PrintLog.e("packageStatusChangeListener - Exception:" + e);
                unregisterPackageStatusChangeListener(context);
                String message;
                if (status)
                    message = "packageEnableListener - Exception:\n" + e.getMessage();
                else
                    message = "packageDisableListener - Exception:\n" + e.getMessage();
                sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, message);
            }
        } else
            PrintLog.e("packageStatusChangeListener not send");
    }

    private final BroadcastReceiver packageStatusChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            PrintLog.d("packageStatusChangeListener - onReceive");
            if (!isValidTokenAction(intent.getAction(), ListenerHandler)) return;
            Bundle intentExtras = intent.getExtras();
            if (intentExtras != null) {
                String packageName = intentExtras.getString("PACKAGE_NAME", "");
                PrintLog.d("PACKAGE_NAME: " + packageName + " subjectPackageName >>" + subjectPackageName + " :Success");
                // Replies for other packages are ignored and the receiver stays registered. A
                // matching reply is judged by the package's current enabled flag rather than by
                // which action arrived.
                if (subjectPackageName.equalsIgnoreCase(packageName)) {
                    try {
                        context.unregisterReceiver(packageStatusChangeListener);
                        if (ListenerHandler != null) {
                            PrintLog.d("send result code");
                            PackageManager packageManager = context.getPackageManager();
                            // If the package can no longer be found, this throws into the catch,
                            // which replies with PACKAGE_STATUS_CHANGE_CODE instead of the result
                            // code.
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                            if (applicationInfo.enabled) {
                                sendMessage(ListenerHandler, PACKAGE_STATUS_RESULT_CODE, packageName + " successfully enabled");
                            } else {
                                sendMessage(ListenerHandler, PACKAGE_STATUS_RESULT_CODE, packageName + " successfully disabled");
                            }

                        }
                    } catch (Exception e) {
                        PrintLog.e("packageStatusChangeListener - Exception:" + e);
                        sendMessage(ListenerHandler, PACKAGE_STATUS_CHANGE_CODE, "unregisterPackageUninstallListener - Exception:\n" + e.getMessage());
                    }
                }
            }
        }


    };


    /**
     * <p>Send package status change request to elo secure.</p>
     *
     * @param context       Context.
     * @param packageName   package name.
     * @param packageStatus Status of package to change our status as true/false. if package got enable, status=true
     */
    private void packageStatusChange(Context context, String apiToken, String packageName, boolean packageStatus) {
        // PACKAGE_CHANGE true asks for enabling and false for disabling, and FROM_SDK is always
        // true. The intent is started directly, so no permissionListener is registered for it.
        Intent intent = getEloIntent(context, apiToken, ACTION_PACKAGE_STATUS_CHANGE);
        intent.putExtra("PACKAGE_NAME", packageName);
        intent.putExtra("PACKAGE_CHANGE", packageStatus);
        intent.putExtra("FROM_SDK", true);
        intent.setAction(ACTION_PACKAGE_STATUS_CHANGE);
        intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
        context.startService(intent);
    }


    // verify common components for package listeners.
    private boolean verifyPackageListener(Context context, String packageName, int code, BroadcastReceiver broadcastReceiver, Handler handlerPkg) {
        // Every check runs with no early return, and each failure overwrites error. Only the last
        // failing check's text is sent: a null context together with an empty name reports
        // "packageName is empty.".
        String error = "";
        if (context == null) {
            PrintLog.e("verifyPackageListener - context is null");
            error = "context was null.";
        }
        if (TextUtils.isEmpty(packageName)) {
            PrintLog.e("verifyPackageListener - packageName is empty");
            error = "packageName is empty.";
        }
        // isPackageInstalled runs only when a context exists, since it needs the context's
        // PackageManager.
        if (context != null && !isPackageInstalled(context, packageName)) {
            PrintLog.e("verifyPackageListener - packageName not found in system");
            error = "packageName not found in system.";
        }
        if (broadcastReceiver == null) {
            PrintLog.e("verifyPackageListener - broadcastReceiver is null");
            error = "receiver was null.";
        }
        // Any failure is sent under the code supplied by the caller, here
        // PACKAGE_STATUS_CHANGE_LISTENER_CODE. The return value is true only when no check failed.
        if (!TextUtils.isEmpty(error))
            sendMessage(handlerPkg, code, error);
        else
            PrintLog.d("verifyPackageListener ready to register");
        return TextUtils.isEmpty(error);
    }


    // stop or kill a package process.
    private void killPackage(Context context, String apiToken, String packageName, Handler handlerPkg) {
        // Unlike verifyPackageListener, this is an else-if chain, so the first failure wins.
        // Success and failure are both reported as STOP_PROCESS_CODE.
        String error = "";
        if (context == null) {
            PrintLog.e("verifyPackageListener - context is null");
            error = "context was null.";
        } else if (TextUtils.isEmpty(packageName)) {
            PrintLog.e("verifyPackageListener - packageName is empty");
            error = "packageName is empty.";
        } else if (!isPackageInstalled(context, packageName)) {
            PrintLog.e("verifyPackageListener - packageName not found in system");
            error = "packageName not found in system.";
        }
        if (error.isEmpty()) {
            Intent stopIntent = getEloIntentWithFlag(context, apiToken, ACTION_KILL_PACKAGE_PROCESS);
            stopIntent.putExtra("PACKAGE_NAME", packageName);
            stopIntent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            context.startService(stopIntent);
            // The "process killed" text is sent right after the service is started, so it reports
            // that the request was sent, not a confirmed stop.
            sendMessage(handlerPkg, STOP_PROCESS_CODE, packageName + " process killed");
            // Afterwards registerInvalidActionReceiver is called with the same Handler.
            registerInvalidActionReceiver(context, handlerPkg);

        } else {
            sendMessage(handlerPkg, STOP_PROCESS_CODE, error);
        }
    }

    /**
     * Check given package is installed in system.
     *
     * @param context     Context of the Activity.
     * @param packageName package name of application to check.
     * @return true if given package is present in system, false otherwise.
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        // A successful getApplicationInfo lookup with no flags counts as installed.
        // NameNotFoundException leaves exist false.
        PackageManager packageManager = context.getPackageManager();
        boolean exist = false;
        try {
            packageManager.getApplicationInfo(packageName, 0);
            exist = true;
        } catch (PackageManager.NameNotFoundException e) {
            PrintLog.e("error finding CybeTra SDK" + e);
        }
        return exist;
    }


    // get status of a package if it is enabled or disabled.
    private void getPackageStatus(Context context, String packageName, Handler handlerPkg) {
        // Every outcome, including a missing package, is sent as PACKAGE_STATUS_RESULT_CODE, and
        // only the text differs.
        PrintLog.i("getPackageStatus");
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo.enabled) {
                sendMessage(handlerPkg, PACKAGE_STATUS_RESULT_CODE, packageName + " is enabled");

            } else {
                sendMessage(handlerPkg, PACKAGE_STATUS_RESULT_CODE, packageName + " is disabled");
            }

        } catch (PackageManager.NameNotFoundException e) {
            PrintLog.e("getPackageStatus >> " + e.getMessage());
            // An empty name is only detected after its lookup has failed, so it gets its own
            // prompt instead of "is not installed".
            if (packageName.isEmpty()) {
                sendMessage(handlerPkg, PACKAGE_STATUS_RESULT_CODE, "Please enter a package name");
            } else
                sendMessage(handlerPkg, PACKAGE_STATUS_RESULT_CODE, packageName + " is not installed");
            e.printStackTrace();
        }
    }

    //endregion

    /****************************** Internal Methods *************************************/


    private static boolean pkgNameRetriever(String filePath, Context context) {
        // getPackageArchiveInfo parses the APK at the path and returns null if it cannot be read
        // as a package. On success the name is stored in the static subjectPackageName for the
        // install receiver.
        if (filePath != null && !filePath.isEmpty()) {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
            if (packageInfo == null) {
                PrintLog.e("pkgNameRetriever: package info not found.");
                return false;
            }
            Package.subjectPackageName = packageInfo.packageName;
            PrintLog.d("pkgNameRetriever >>" + Package.subjectPackageName);
            return true;
        } else {
            PrintLog.e("filepath empty");
            return false;
        }
    }


    /**
     * packageRules is not checked here. Invalid JSON makes setPackageWhitelistRuleWork throw
     * IllegalArgumentException inside this try, and the catch then unregisters the receiver and
     * reports the error.
     */
    private void registerWhitelistPackagesListenerWork(Context context, String apiToken, String packageRules, Handler handlerPkg, boolean state) {
        PrintLog.d("registerWhitelistPackagesListener");

        if (context == null) {
            PrintLog.e("registerWhitelistPackagesListener - context is null");
            sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "context was null.");
        } else {
            try {
                IntentFilter intentFilter = getIntentFilter(ACTION_WHITELIST_RULE_SUCCEED);
                context.registerReceiver(packageWhitelistListener, intentFilter);
                ListenerHandler = handlerPkg;
                PrintLog.d("Package Whitelist listener is registered.");
                setPackageWhitelistRuleWork(context, apiToken, packageRules, state);
            } catch (Exception e) {
                PrintLog.e("registerPackageInstallListener - Exception:\n" + e.getMessage());
                unregisterWhitelistAPIListener(context);
                sendMessage(handlerPkg, LISTENER_REGISTRATION_ERROR, "registerPackageInstallListener - Exception:\n" + e.getMessage());
            }
        }
    }


    private final BroadcastReceiver packageWhitelistListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageWhitelistListener - onReceive");
            // Success requires a non-empty WHITELIST_REVISION. A reply without one sends nothing
            // and leaves the receiver registered.
            if (isValidTokenAction(intent.getAction(), ListenerHandler)) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    String revision = bundle.getString("WHITELIST_REVISION", "");
                    PrintLog.d("WHITELIST_REVISION: " + revision);
                    if (!revision.isEmpty()) {
                        try {
                            context.unregisterReceiver(packageWhitelistListener);
                            if (ListenerHandler != null)
                                sendMessage(ListenerHandler, SET_WHITELIST_RULE_RESULT_CODE, "Setting Whitelist rule successful");
                        } catch (Exception e) {
                            PrintLog.e("unregisterPackageWhitelistListener - Exception:" + e);
                            sendMessage(ListenerHandler, SET_WHITELIST_RULE_RESULT_CODE, "unregisterPackageWhitelistListener:\n" + e.getMessage());
                        }
                    }
                }
            }
        }
    };


    /**
     * Builds the payload from setWhitelistStatus and packageRules. For example, true with ["a.b"]
     * produces whitelistStatus Enable, rulePackages as that array, rev, and version.
     */
    private void setPackageWhitelistRuleWork(Context context, String apiToken, String packageRules, boolean setWhitelistStatus) {
        PrintLog.v("Set Package Whitelist rule");
        JSONObject rulePayload = new JSONObject();
        try {
            if (setWhitelistStatus)
                rulePayload.put("whitelistStatus", "Enable");
            else
                rulePayload.put("whitelistStatus", "Disable");

            // A non-empty packageRules must be JSON array text. If parsing fails or packageRules
            // is null, the catch below throws and no broadcast is sent.
            if (!packageRules.isEmpty()) {
                JSONArray pkgArray = new JSONArray(packageRules);
                rulePayload.put("rulePackages", pkgArray);
            } else
                rulePayload.put("rulePackages", "");
            // rev is the current time in milliseconds as a string, so every call carries a new
            // revision value.
            rulePayload.put("rev", Long.toString(System.currentTimeMillis()));
            rulePayload.put("version", "application/vnd.com.elotouch.ic.whitelist.1.20.json");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage(), e);
        }


        // Sent as an ordered broadcast on every Android version, unlike install and uninstall,
        // which choose by platform. Only receivers holding the given permission receive it.
        Intent ruleIntent = getEloIntentWithFlag(context, apiToken, ACTION_SET_WHITELIST_RULE);
        Bundle bundle = new Bundle();
        bundle.putString("whiteListRules", rulePayload.toString());
        ruleIntent.putExtras(bundle);
        context.sendOrderedBroadcast(ruleIntent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Hands the APK to the system installer through ACTION_VIEW, where the user must confirm.
     * There is no token check, no receiver and no Handler reply. NEW_TASK lets a non-Activity
     * context start the installer.
     */
    protected void unsecurePackageInstall(Context context, String filePath) {
        Intent it = new Intent(android.content.Intent.ACTION_VIEW);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // From Android 7 on a file Uri may not leave the app, so the file is handed over through
        // the app's FileProvider (manifest authority <package>.homesdk.fileprovider).
        it.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".homesdk.fileprovider", new File(filePath)), "application/vnd.android.package-archive");
        // Grants the installer read access to the content Uri. FileProvider.getUriForFile throws
        // IllegalArgumentException if the file is not under a path configured for that authority.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(it);
    }

    //region Registration setters

    // Method entry point to set the whitelist permission of a package.
    public void setWhitelistAppPermission(Context context, String apiToken, String packageName, Handler handlerPkg) {
        // Reply codes for this request are translated into text by the numeric branch of
        // permissionListener.
        verifyToken(context, apiToken, handlerPkg, response -> {
            PrintLog.d("setWhitelistAppPermission : " + packageName);
            Intent intent = getEloIntentWithFlag(context, apiToken, ACTION_SET_WHITELIST_PKG_APP_PERMISSION);
            intent.putExtra("WHITELIST_PKG_NAME", packageName);
            startService(context, intent, handlerPkg);
        });
    }

    // Method entry point to clear the whitelist permission of a package.
    public void clearWhitelistAppPermission(Context context, String apiToken, String packageName, Handler handlerPkg) {
        // Shares the request action with clearAllWhitelistAppPermission. Only the extras differ:
        // this sends just the package name.
        verifyToken(context, apiToken, handlerPkg, response -> {
            PrintLog.d("clearWhitelistAppPermission : ");
            Intent intent = getEloIntentWithFlag(context, apiToken, ACTION_CLEAR_WHITELIST_PKG_APP_PERMISSION);
            intent.putExtra("WHITELIST_PKG_NAME", packageName);
            startService(context, intent, handlerPkg);
        });
    }

    // Method entry point to clear all the whitelisted packages.
    public void clearAllWhitelistAppPermission(Context context, String apiToken, boolean isClearAll, Handler handlerPkg) {
        // Adds CLEAR_ALL_PACKAGE with the caller's flag and a fixed WHITELIST_PKG_NAME.
        verifyToken(context, apiToken, handlerPkg, response -> {
            PrintLog.d("clearAllWhitelistAppPermission : ");
            Intent intent = getEloIntentWithFlag(context, apiToken, ACTION_CLEAR_WHITELIST_PKG_APP_PERMISSION);
            intent.putExtra("CLEAR_ALL_PACKAGE", isClearAll);
            intent.putExtra("WHITELIST_PKG_NAME", "..");
            startService(context, intent, handlerPkg);
        });
    }

    /**
     * Addresses and starts the request, then stores the caller's Handler in permissionHandler and
     * registers permissionListener for all three reply actions. Every request routed here replaces
     * the Handler of any earlier one.
     */
    private void startService(Context context, Intent intent, Handler handlerPkg) {
        intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
        context.startService(intent);
        permissionHandler = handlerPkg;
        IntentFilter intentFilter = getIntentFilter(RESPONSE_SET_WHITELIST_PKG_APP_PERMISSION);
        intentFilter.addAction(RESPONSE_ACTION_APP_AUTO_START_PIN);
        intentFilter.addAction(RESPONSE_SET_WHITELIST_PKG_SIG_PERMISSION);
        context.registerReceiver(permissionListener, intentFilter);
    }

    private final BroadcastReceiver permissionListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PrintLog.d("permissionListener - onReceive " + action);
            if (!isValidTokenAction(action, permissionHandler)) return;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String permissionValue = "";
                // Action matching ignores case. The sig-permission and autostart branches forward
                // RESPONSE_VALUE text as-is and unregister the listener afterwards.
                if (RESPONSE_SET_WHITELIST_PKG_SIG_PERMISSION.equalsIgnoreCase(action)) {
                    try {
                        permissionValue = bundle.getString("RESPONSE_VALUE", "");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        context.unregisterReceiver(permissionListener);
                        if (permissionHandler != null)
                        {
                            sendMessage(permissionHandler, SET_PACKAGE_NAME_PERMISSION_RESULT_CODE, permissionValue);
                        }
                    } catch (Exception e) {
                        PrintLog.e("permissionListener - Exception:" + e);
                        if (permissionHandler != null)
                            sendMessage(permissionHandler, SET_PACKAGE_NAME_PERMISSION_RESULT_CODE, "Exception:\n" + e.getMessage());
                    }
                } else if (RESPONSE_ACTION_APP_AUTO_START_PIN.equalsIgnoreCase(action)) {
                    try {
                         permissionValue = bundle.getString("RESPONSE_VALUE", "");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        context.unregisterReceiver(permissionListener);
                        if (permissionHandler != null)
                        {
                           sendMessage(permissionHandler, APP_AUTO_START_PINNING_CODE, permissionValue);
                        }
                    } catch (Exception e) {
                        PrintLog.e("permissionListener - Exception:" + e);
                        if (permissionHandler != null)
                            sendMessage(permissionHandler, APP_AUTO_START_PINNING_CODE, "Exception:\n" + e.getMessage());
                    }
                } else {

                    // This numeric branch never unregisters, so the listener stays registered
                    // after replying. If both keys are present, RESPONSE_VALUE is read last and
                    // wins: RESPONSE_CODE 1001 with RESPONSE_VALUE 2001 yields "removed from
                    // whitelist".
                    int code = 0;
                    if (bundle.containsKey("RESPONSE_CODE")) {
                        try {
                            // Bundle.getInt returns the default 0 when the stored value is not an
                            // int, which then maps to "Unknown Error".
                            code = bundle.getInt("RESPONSE_CODE", 0);
                            Log.d(TAG, "RESPONSE_CODE" + code);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (bundle.containsKey("RESPONSE_VALUE")) {
                        try {
                            code = bundle.getInt("RESPONSE_VALUE", 0);
                            Log.d(TAG, "RESPONSE_VALUE" + code);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    PrintLog.d("RESPONSE_CODE: " + code);
                    String message;
                    // Codes in the 1000s concern adding to the whitelist and those in the 2000s
                    // concern removal; negative codes are failures. Each pair, such as -1002 and
                    // -2002, shares one text. 0 and any unlisted code give "Unknown Error".
                    switch (code) {
                        case 1000:
                            message = "Package already whitelisted.";
                            break;
                        case 1001:
                            message = "Package whitelisted successfully.";
                            break;
                        case 2000:
                            message = "Package already not whitelisted.";
                            break;
                        case 2001:
                            message = "Package removed from whitelist successfully.";
                            break;
                        case -1001:
                            message = "Package whitelisted Failure.";
                            break;
                        case -2001:
                            message = "Package was not removed from whitelist.";
                            break;
                        case -1002:
                        case -2002:
                            message = "Failure : available for standard android mode only";
                            break;
                        case -1003:
                        case -2003:
                            message = "Failure invalid value";
                            break;
                        default:
                            message = "Unknown Error";
                            break;
                    }

                    try {
                        if (permissionHandler != null)
                            sendMessage(permissionHandler, SET_WHITELIST_APP_PERMISSION_RESULT_CODE, message);
                    } catch (Exception e) {
                        PrintLog.e("permissionListener - Exception:" + e);
                        if (permissionHandler != null)
                            sendMessage(permissionHandler, SET_WHITELIST_APP_PERMISSION_RESULT_CODE, "permissionListener - Exception:\n" + e.getMessage());
                    }
                }
            }


        }
    };

    // Method entry point to unregister the listener for whitelist permission of a package.
    public void unregisterWhitelistAppPermissionListener(Context context) {
        // These unregister helpers can be called whether or not the receiver is registered. The
        // exception thrown for an unregistered receiver is only printed.
        try {
            context.unregisterReceiver(permissionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method entry point to unregister the listener for whitelist rule of a package.
    public void unregisterWhitelistAPIListener(Context context) {
        try {
            context.unregisterReceiver(packageWhitelistListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method entry point to unregister the listener for install a package.
    public void unregisterPackageInstallAPIListener(Context context) {
        // Also called from the install registration's catch and from the install receiver's
        // failure branch.
        try {
            context.unregisterReceiver(packageInstallListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method entry point to unregister the listener for uninstall a package.
    public void unregisterPackageUninstallAPIListener(Context context) {
        try {
            context.unregisterReceiver(packageUninstallListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method entry point to unregister the listener for package status change.
    public void unregisterPackageStatusChangeListener(Context context) {
        // Also called from packageStatusChangeListener's catch when registration or the request
        // throws.
        try {
            context.unregisterReceiver(packageStatusChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion


}
