package com.cybetra.homesdk.otaManager;

import com.cybetra.homesdk.accountManager.AccountManager;

/**
 * OTA update API. property is the SDK properties file it reads, kept in step with
 * AccountManager's by selectEnvironment.
 */
public class OTA extends AccountManager {
    public static String property = "sdk.properties";
}
