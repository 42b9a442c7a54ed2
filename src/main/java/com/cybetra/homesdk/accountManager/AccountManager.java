/*
 * Wraps the SDK's login and token handling behind one shared object, choosing between two backends
 * by the static isPolaris flag. Token requests post credentials in the background and report
 * results to the caller's Handler through sendMessage with integer codes. verifyEloToken checks a
 * token one of two ways: offline tokens go through a broadcast round trip with an external
 * service, and online tokens through an HTTP GET. After that, initialiseSDK runs. Endpoint URLs
 * and magic values come from a properties asset named by the static property field, which
 * selectEnvironment and setDefaultEnvironment set and the device's migrate configuration can
 * override. The hosted OAuth flow needs configureOAuthHostedUI to run first, because submitAuth,
 * the lifecycle forwarders and onOAuthActivityResult act on the AuthManager it creates.
 */
package com.cybetra.homesdk.accountManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cybetra.homesdk.R;
import com.cybetra.homesdk.SessionManager;
import com.cybetra.homesdk.accountManager.auth.AuthManager;
import com.cybetra.homesdk.accountManager.auth.AuthStateManager;
import com.cybetra.homesdk.common.PrintLog;
import com.cybetra.homesdk.consts.Consts;
import com.cybetra.homesdk.otaManager.OTA;
import com.cybetra.homesdk.rest.CallBackListener;
import com.cybetra.homesdk.rest.HttpGetRequest;
import com.cybetra.homesdk.rest.HttpPostRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a Facade to Authentication related operations
 */
public class AccountManager extends Consts {
    /**
     * Eagerly created shared object; URLs, the pending handler and listener, and the AuthManager
     * are held per instance, so later calls see them only on this same object.
     */
    public static final AccountManager instance = new AccountManager();
    private static final String ACTION_VERIFY_TOKEN =
            "com.elo.secure.action.VERIFY_OFFLINE_TOKEN";
    private static final String ACTION_VERIFY_TOKEN_RESPONSE =
            "com.elo.secure.action.VERIFY_OFFLINE_TOKEN_RESPONSE";
    private static final String ELO_API_PKG = "com.elo.secure";
    private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";
    /**
     * Message codes sent to the caller's Handler. Several transport-failure paths send the literal
     * code 35 instead of one of these.
     */
    public static final int ACCESS_TOKEN_VALID = 54;
    public static final int ACCESS_TOKEN_INVALID = 75;
    public static final int TOKEN_VERIFY_FAIL = 53;
    public static final int TOKEN_VERIFY_SUCCESS = 55;
    public static final int OAUTH_TOKEN_VALID = 56;
    public static final int OAUTH_TOKEN_INVALID = 83;
    public static final int REQUEST_AUTH_LOGIN = 110;
    public static final int REQUEST_AUTH_LOGOUT = 111;
    public static final int SETUP_OAUTH_SUCCESS = 81;
    public static final int SETUP_OAUTH_ERROR = 82;
    private static final int TOKEN_EXPIRY_TIME_AVAILABLE = 62;
    public static final int API_ACCESS_TOKEN_VALID = 1000;
    public static final int API_ACCESS_TOKEN_INVALID = 1001;
    public static final int IS_USER_LOGIN_OAUTH = 80;
    public static final String KEY_SERVER_ELO_POLARIS_DEV = "polaris_elo_dev";
    public static final String KEY_SERVER_STAGING_POLARIS = "polaris_staging";
    public static final String KEY_SERVER_PRODUCTION_POLARIS = "polaris_production";
    public static final String KEY_SERVER_QA_POLARIS = "polaris_qa";
    /**
     * Static backend selector read by the token and verify methods at call time and written by
     * selectEnvironment and isPolaris(Context), so it has to be set before tokens are requested.
     */
    public static boolean isPolaris = false;
    /**
     * Filled from CLIENT_ID and OAUTH_BASE_URI by configureOAuthHostedUI and exposed through the
     * static getters.
     */
    private static String clientId;
    private static Uri baseUri;
    /**
     * Asset file name that every getProperties call reads; loadProperties may still swap it for an
     * environment-specific file when the migrate configuration locks the device.
     */
    private static String property = "sdk.properties";
    /**
     * Absolute path whose existence makes selectEnvironment choose the guest environment from
     * isPolarisLocked instead of the string resource.
     */
    private static final String serverConfig = "/eloconf/serverConfig.json";
    private final String TAG = "AccountManager";
    private final String ACTION_RECEIVE_INCOMING_TOKEN =
            Consts.ACTION + "RECEIVE_INCOMING_TOKEN";
    private final String ACTION_INSTALL_PACKAGE_SILENT =
            Consts.ACTION + "INSTALL_PACKAGE_SILENT";
    private final String ACTION_UNINSTALL_PACKAGE_SILENT =
            Consts.ACTION + "UNINSTALL_PACKAGE_SILENT";
    private final String ACTION_TRIGGER_OTA = Consts.ACTION + "TRIGGER_OTA";
    private final String ACTION_PACKAGE_ADDED_STATUS =
            Consts.ACTION + "PACKAGE_ADDED_STATUS";
    private final String ACTION_PACKAGE_REMOVED_STATUS =
            Consts.ACTION + "PACKAGE_REMOVED_STATUS";
    private final String ACTION_APPLY_OTA = Consts.ACTION + "APPLY_OTA";
    private final String ACTION_STICKY_ANDROID_HOME_MODE_SUPPORT =
            Consts.ACTION + "STICKY_ANDROID_HOME_MODE_SUPPORT";
    private final String ACTION_PACKAGE_STATUS_CHANGE =
            Consts.ACTION + "PACKAGE_STATUS_CHANGE";
    private final String ACTION_KILL_PACKAGE_PROCESS =
            Consts.ACTION + "KILL_PACKAGE_PROCESS";
    private final String ACTION_FACTORY_RESET =
            Consts.ACTION + "FACTORY_RESET_DEVICE";
    private final String ACTION_CHECK_DEVICE_GOOGLE_KEY =
            Consts.ACTION + "CHECK_DEVICE_GOOGLE_KEY";
    private final String ACTION_CHANGE_ORIENTATION =
            Consts.ACTION + "CHANGE_ORIENTATION";
    /**
     * Action names joined with no separator into one string, sent as the apiaccess extra by
     * setOSWhitelist.
     */
    private final String DEFAULT_API_ACCESS =
            ACTION_INSTALL_PACKAGE_SILENT +
                    ACTION_UNINSTALL_PACKAGE_SILENT +
                    ACTION_TRIGGER_OTA +
                    ACTION_PACKAGE_ADDED_STATUS +
                    ACTION_PACKAGE_REMOVED_STATUS +
                    ACTION_APPLY_OTA +
                    ACTION_STICKY_ANDROID_HOME_MODE_SUPPORT +
                    ACTION_PACKAGE_STATUS_CHANGE +
                    ACTION_KILL_PACKAGE_PROCESS +
                    ACTION_FACTORY_RESET +
                    ACTION_CHECK_DEVICE_GOOGLE_KEY +
                    ACTION_CHANGE_ORIENTATION;
    /**
     * Result receiver for the ordered broadcast in checkAttestationKey. The broadcast starts with
     * null result data, so null here means no receiver in the chain set a result; then nothing is
     * stored and initialiseSDK may ask again later.
     */
    private final BroadcastReceiver deviceKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = this.getResultData();
            PrintLog.i("deviceKeyReceiver - onReceive(): Result:" + result);
            if (result != null) {
                setAttestationKeyProvisionedStatus(context, result);
            }
        }
    };
    private AuthManager authManager;
    /**
     * URLs are built just before each request and read by getAccessToken and getOAuthToken, so the
     * formatting step has to come first.
     */
    private String API_TOKEN_URL = "";
    private String OAUTH_TOKEN_URL = "";
    /**
     * Set by verifyEloToken and passed to initialiseSDK when an offline verification reply says
     * the token is valid.
     */
    private String Token = "";
    /**
     * Handler and listener of the pending offline verification, stored by verifyOfflineToken for
     * broadcastReceiver; a second verification started before the reply replaces them.
     */
    private Handler mHandler;
    private TokenListener mTokenListener;
    /**
     * Handles one reply to verifyOfflineToken: it unregisters itself first, then maps VALID_TOKEN
     * (absent counts as false) to the listener plus initialiseSDK, or to TOKEN_VERIFY_FAIL. A
     * reply without extras is ignored and leaves the receiver registered.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("broadcastReceiver - onReceive");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                boolean validToken = bundle.getBoolean("VALID_TOKEN", false);
                try {
                    context.unregisterReceiver(broadcastReceiver);
                    if (validToken) {
                        mTokenListener.onSuccess("Success");
                        initialiseSDK(context, Token);
                    } else {
                        sendMessage(mHandler, TOKEN_VERIFY_FAIL,
                                "Token verification error");
                    }
                } catch (Exception e) {
                    // Any exception here, including a failed unregister, is reported as
                    // TOKEN_VERIFY_FAIL with its message appended.
                    PrintLog.e("verifyOfflineToken - Exception:" + e);
                    sendMessage(mHandler, TOKEN_VERIFY_FAIL,
                            "Token verification error:\n" + e.getMessage());
                }
            }
        }
    };

    public AccountManager() {
    }

    public static String getProperty() {
        return property;
    }

    /**
     * Writes the static field through an instance method, so the new name is seen by every caller
     * and by the static getProperty.
     */
    public void setProperty(String property) {
        AccountManager.property = property;
    }

    public static String getClientId() {
        return clientId;
    }

    private void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public static Uri getBaseUri() {
        return baseUri;
    }

    private void setBaseUri(Uri baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Run thorough all the Response to get OrgId
     *
     * @param responseString
     * @return
     */
    private static String getOrgIdFromResponse(String responseString) {
        String orgId = "";
        // Cuts text between the last orgId key and the last authPayload key instead of parsing
        // JSON. The 9 skips the key with its opening quote, so "orgId":"o1"},"authPayload" gives
        // o1. Without the key the result is empty.
        if (responseString.contains("\"orgId\":\"")) {
            orgId = responseString
                    .substring(responseString.lastIndexOf("\"orgId\":\"") + 9,
                            responseString
                                    .lastIndexOf("\"},\"authPayload\""));
        }
        return orgId;
    }

    /**
     * Get Access Token for the given org
     *
     * @param context
     * @param orgId    OrgId
     * @param password PIN
     */
    public void getEloAccessToken(Context context, String orgId, String password,
                                  Handler handler) {
        PrintLog.d("getEloAccessToken");
        // Non-Polaris path: the URL template receives the org id through String.format, and the
        // PIN is posted as JSON. A reply counts as valid only if getTokenFromResponse finds
        // "success":true.
        if (!isPolaris) {
            API_TOKEN_URL = String.format(getProperties(context, "API_TOKEN_URL"),
                    orgId);
            PrintLog.d("url: " + API_TOKEN_URL);
            getAccessToken(password, new CallBackListener() {
                @Override
                public void onSuccess(String response) {
                    String token = getTokenFromResponse(response);
                    if (!TextUtils.isEmpty(token)) {
                        PrintLog.d("getEloAccessToken Success");
                        sendMessage(handler, ACCESS_TOKEN_VALID, token);
                    } else {
                        PrintLog.d("getEloAccessToken Failure");
                        sendMessage(handler, ACCESS_TOKEN_INVALID,
                                "Failure: token is empty.");
                    }
                }

                @Override
                public void onFailure(String response) {
                    PrintLog.d("getEloAccessToken onFailure: " + response);
                    // Transport failures go out with code 35 and the raw response text, not
                    // ACCESS_TOKEN_INVALID.
                    sendMessage(handler, 35, response);
                }
            });
        } else {
            PrintLog.d("getEloAccessToken");
            // Polaris path: the handler is not used here; results depend on the AuthManager from
            // configureOAuthHostedUI, and nothing happens if that has not run.
            if (authManager != null) {
                authManager.submitAuth();
            }
        }

    }

    /**
     * Setup hosted UI for Password based authentication
     *
     * @param context
     * @param handler
     */
    public void configureOAuthHostedUI(Activity context, Handler handler) {
        PrintLog.d(property);
        // Base URI and client id come from the current property file before the AuthManager is
        // built; if the file cannot be loaded they keep their earlier values.
        Properties properties = loadProperties(context, property);
        if (properties != null) {
            setBaseUri(Uri.parse(properties.getProperty("OAUTH_BASE_URI")));
            setClientId(properties.getProperty("CLIENT_ID"));
        }

        // Replaces any earlier AuthManager. On successful setup it starts the new one and reports
        // SETUP_OAUTH_SUCCESS; otherwise it reports SETUP_OAUTH_ERROR with the error text.
        authManager = new AuthManager(context, new AuthManager.AuthStatus() {
            @Override
            public void onSuccess(String response) {
                PrintLog.d(response);
                if (authManager != null) {
                    authManager.onStart();
                }
                sendMessage(handler, SETUP_OAUTH_SUCCESS, response);
            }

            @Override
            public void onError(String error) {
                PrintLog.d(error);
                sendMessage(handler, SETUP_OAUTH_ERROR, error);
            }
        });
    }

    /**
     * Stop OAuth
     */
    public void stopOAuth() {
        // This and the next two forwarders do nothing until configureOAuthHostedUI has created an
        // AuthManager.
        if (authManager != null) {
            authManager.onStop();
        }
    }

    /**
     * Destroy OAuth
     */
    public void destroyOAuth() {
        if (authManager != null) {
            authManager.onDestroy();
        }
    }

    /**
     * Logout oauth session.
     */
    public void logoutOAuth() {
        if (authManager != null) {
            authManager.endSession();
        }
    }

    /**
     * Verify the TOKEN and check whether the customer is valid.
     *
     * @param context
     * @param token
     */
    public void verifyEloToken(Context context, String token, Handler handler) {
        // Stored for broadcastReceiver, which needs the token to call initialiseSDK once an
        // offline reply arrives.
        Token = token;
        // Success on either route reaches this listener and becomes TOKEN_VERIFY_SUCCESS;
        // verifyToken itself reports every failure.
        verifyToken(context, token, handler, response -> {
            PrintLog.d("onSuccess: " + response);
            sendMessage(handler, TOKEN_VERIFY_SUCCESS,
                    "TOKEN VERIFIED");
        });
    }

    /**
     * Get AuthToken for Auth Host in polaris server
     *
     * @param clientId     clientId
     * @param clientSecret clientSecret
     */
    private void getOAuthTokenPolaris(String hostUrl, String clientId,
                                      String clientSecret, CallBackListener listener) {
        PrintLog.d("Polaris : getOAuthTokenPolaris");
        // No slash is inserted, so host h/ and client c give h/auth/c/token.
        String url = hostUrl + "auth/" + clientId + "/token";
        Log.d(TAG, "OAUTH URL: " + url);
        JSONObject requestBodyJSON = new JSONObject();
        try {
            // The body key is the lowercase clientsecret, unlike the clientSecret key in
            // getOAuthToken, and the accept version passed on is empty.
            requestBodyJSON.put("clientsecret", clientSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String requestBody = requestBodyJSON.toString();
        String acceptVersion = "";
        new HttpPostRequest(url, requestBody, acceptVersion, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Get AuthToken
     *
     * @param context
     * @param clientId
     * @param clientSecret
     * @param handler
     */

    public void getEloOAuthToken(Context context, String clientId, String clientSecret, Handler handler) {
        // Non-Polaris path formats OAUTH_TOKEN_URL with the client id, posts the secret, and cuts
        // the token from the reply with getTokenFromResponse.
        if (!isPolaris) {
            PrintLog.d("getEloOAuthToken");
            OAUTH_TOKEN_URL = String.format(getProperties(context, "OAUTH_TOKEN_URL"),
                    clientId);
            getOAuthToken(clientSecret, new CallBackListener() {
                @Override
                public void onSuccess(String response) {
                    String token = getTokenFromResponse(response);
                    // An empty extracted token is reported as OAUTH_TOKEN_INVALID, as in
                    // getEloAccessToken.
                    if (!TextUtils.isEmpty(token)) {
                        sendMessage(handler, OAUTH_TOKEN_VALID, token);
                    } else {
                        sendMessage(handler, OAUTH_TOKEN_INVALID,
                                "OAUTH TOKEN FAILURE");
                    }
                }

                @Override
                public void onFailure(String response) {
                    PrintLog.d("getEloOAuthToken onFailure >> ");
                    sendMessage(handler, OAUTH_TOKEN_INVALID,
                            "OAUTH TOKEN FAILURE");
                }
            });
        } else {
            // Polaris path reads the token host from AUTH_HOST and parses the reply as real JSON
            // instead of cutting strings.
            OAUTH_TOKEN_URL = getProperties(context, "AUTH_HOST");
            getOAuthTokenPolaris(OAUTH_TOKEN_URL, clientId, clientSecret, new CallBackListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // The token must be at result.access_token. If parsing fails, the handler
                        // gets OAUTH_TOKEN_INVALID.
                        String token = new JSONObject(response).getJSONObject("result")
                                .getString("access_token");
                        sendMessage(handler, OAUTH_TOKEN_VALID, token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, OAUTH_TOKEN_INVALID,
                                "OAUTH TOKEN FAILURE");
                    }
                }

                @Override
                public void onFailure(String response) {
                    PrintLog.d("getEloOAuthToken onFailure >> ");
                    sendMessage(handler, OAUTH_TOKEN_INVALID,
                            "OAUTH TOKEN FAILURE");
                }
            });
        }

    }

    /**
     * Verify the TOKEN, offline or online
     *
     * @param context
     * @param token
     * @param handler
     * @param listener
     */
    protected void verifyToken(Context context, String token, Handler handler,
                               final TokenListener listener) {
        PrintLog.d("verifyToken");
        // An empty or null token is rejected before any property file or network access.
        if (TextUtils.isEmpty(token)) {
            invalidToken(handler, "Empty/null Token: '" + token + "'");
            return;
        }
        // The offline test is a substring match on OFFLINE_TOKEN_MAGIC; such tokens are checked by
        // broadcast and never decoded as JWTs.
        if (isOfflineToken(context, token)) {
            verifyOfflineToken(context, token, handler, listener);
        } else {
            if (!isPolaris) {
                String verificationUrl;
                String userId;
                String orgId;
                // Online tokens must be JWTs: the sub claim becomes the user id and the iss claim
                // the org id. A token without a second dot-separated segment, or with an
                // undecodable payload, ends here with TOKEN_VERIFY_FAIL.
                try {
                    // Get User Id from Token
                    userId = getUserIdFromToken(token);
                } catch (Exception e) {
                    PrintLog.e("verifyToken UserId exception:" + e.getMessage());
                    invalidToken(handler, "getUserIdFromToken exception. " + e.getMessage()
                            + " An online token is required for this operation");
                    return;
                }
                try {
                    // Get Org Id from Token
                    orgId = getOrgIdFromToken(token);
                } catch (Exception e) {
                    PrintLog.e("verifyToken OrgId exception:" + e.getMessage());
                    invalidToken(handler, "getOrgIdFromToken exception. " + e.getMessage()
                            + " An online token is required for this operation");
                    return;
                }
                // The VERIFICATION_URL template receives the user id first and the org id second.
                verificationUrl = String.format(getProperties(context, "VERIFICATION_URL"),
                        userId, orgId);
                new HttpGetRequest(verificationUrl, token, new CallBackListener() {
                    @Override
                    public void onSuccess(String response) {
                        // This local token shadows the parameter, so initialiseSDK gets the token
                        // cut from the reply, not the one the caller passed.
                        String token = getTokenFromResponse(response);
                        if (!TextUtils.isEmpty(token)) {
                            listener.onSuccess(response);
                            initialiseSDK(context, token);
                        } else {
                            invalidToken(handler, "Failure: Please check your Credentials.");
                        }
                    }

                    @Override
                    public void onFailure(String response) {
                        PrintLog.d("verifyToken Failure >> " + response);
                        // Transport failure is sent as code 35 with the raw text, while the
                        // Polaris branch reports the same case as TOKEN_VERIFY_FAIL.
                        sendMessage(handler, 35, response);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                PrintLog.d("Polaris : verifyToken");
                OAUTH_TOKEN_URL = getProperties(context, "AUTH_HOST");
                // The token travels with the GET. Any success callback counts as verified, because
                // the check below tests the caller's token, already known non-empty, and the reply
                // body is not read.
                new HttpGetRequest(OAUTH_TOKEN_URL + "auth/token/verify", token, new CallBackListener() {
                    @Override
                    public void onSuccess(String response) {

                        if (!TextUtils.isEmpty(token)) {
                            listener.onSuccess(response);
                            initialiseSDK(context, token);
                        } else {
                            invalidToken(handler, "Failure: Please check your Credentials.");
                        }
                    }

                    @Override
                    public void onFailure(String response) {
                        PrintLog.d("verifyToken Failure >> " + response);
                        invalidToken(handler, "Failure: Please check your Credentials.");
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * This method fetches token from server
     *
     * @param pin
     * @param listener
     */
    private void getAccessToken(String pin, CallBackListener listener) {
        PrintLog.d("getAccessToken");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("password", pin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonRequestbody = jsonObject.toString();
        // Accept version 2.0.0 goes with the password login, while getOAuthToken sends 1.0.0.
        String acceptVersion = "2.0.0";
        // API_TOKEN_URL is read at call time, so getEloAccessToken sets it before calling here.
        new HttpPostRequest(API_TOKEN_URL, jsonRequestbody, acceptVersion, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This method fetches OAuthToken token from server
     *
     * @param secret
     * @param listener
     */
    private void getOAuthToken(String secret, CallBackListener listener) {
        PrintLog.d("getAccessToken");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clientSecret", secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonRequestbody = jsonObject.toString();
        String acceptVersion = "1.0.0";
        new HttpPostRequest(OAUTH_TOKEN_URL, jsonRequestbody, acceptVersion, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parse and return the token from this Response by removing the "message", "success" etc
     *
     * @param response
     * @return
     */
    private String getTokenFromResponse(String response) {

        PrintLog.d("getTokenFromResponse");
        String token = "";
        // Only replies containing "success":true yield a token, and an empty result means failure
        // to callers. The start skips the 14-character authPayload key plus one character, and the
        // end drops the last three characters, so a reply ending in "authPayload":"abc"}} gives
        // abc.
        if (response.contains("\"success\":true")) {
            token = response
                    .substring(response.lastIndexOf("\"authPayload\":") + 15,
                            (response.length() - 3));
        }

        return token;
    }

    /**
     * Token is not Valid
     *
     * @param handler
     * @param reason
     */
    private void invalidToken(Handler handler, String reason) {
        PrintLog.d("invalidToken >> " + reason);
        sendMessage(handler, TOKEN_VERIFY_FAIL, reason);
    }

    /**
     * Get UserId from token by DECODE
     *
     * @param token
     * @return
     */
    private String getUserIdFromToken(String token) throws Exception {
        // Throws when the decoded payload is empty, and JSONObject.getString throws if sub is
        // missing; callers catch any of these and report TOKEN_VERIFY_FAIL.
        final String tokenBody = decodeJWTBody(token);
        if (tokenBody.isEmpty()) {
            throw new Exception("tokenBody is null or empty for token");
        }
        final JSONObject body = new JSONObject(tokenBody);
        return body.getString("sub");
    }

    /**
     * Get OrgId from token by DECODE
     *
     * @param token
     * @return
     */
    private String getOrgIdFromToken(String token) throws Exception {
        final String tokenBody = decodeJWTBody(token);
        if (tokenBody.isEmpty()) {
            throw new Exception("tokenBody is null or empty for token");
        }
        final JSONObject body = new JSONObject(tokenBody);
        // The org id is the token's iss claim.
        return body.getString("iss");
    }

    /**
     * Get token body
     *
     * @param token
     * @return
     */
    private String decodeJWTBody(String token) throws Exception {
        // The second dot-separated segment is the payload; a token with fewer than two segments
        // throws ArrayIndexOutOfBoundsException.
        String[] split = token.split("\\.");
        return getJson(split[1]);
    }

    /**
     * Get JSON from String
     *
     * @param strEncoded
     * @return
     */
    private String getJson(String strEncoded) throws UnsupportedEncodingException {
        // URL_SAFE decoding matches the - and _ alphabet of JWT segments; Base64.decode throws
        // IllegalArgumentException on bad input.
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Get Token expiration Time
     *
     * @param responseString
     * @return
     */
    private String getTokenExpiryTime(String responseString) throws Exception {
        String token = "";
        // The presence test looks for the expires key, but the cut starts a fixed 122 characters
        // past the last sessionExpTimestamp key and ends at the last authPayload key. Without
        // expires, a bare Exception is thrown.
        if (responseString.contains("\"expires\":")) {
            token = responseString
                    .substring(
                            responseString
                                    .lastIndexOf("\"sessionExpTimestamp\":") + 122,
                            responseString
                                    .lastIndexOf("},\"authPayload\""));
        } else {
            throw new Exception();
        }

        return token;
    }

    /**
     * Get UserId from Response String
     *
     * @param responseString
     * @return
     */
    private String getUserIdFromResponse(String responseString) {
        String userId = "";
        // Same cutting as getOrgIdFromResponse: the 10 skips the userId key with its opening
        // quote, and the value ends where the orgId key begins, so "userId":"u1","orgId" gives u1.
        if (responseString.contains("\"userId\":\"")) {
            userId = responseString
                    .substring(responseString.lastIndexOf("\"userId\":\"") + 10,
                            responseString.lastIndexOf("\",\"orgId\""));
        }
        return userId;
    }

    /**
     * Check if the TOKEN is Offline TOKEN
     *
     * @param context
     * @param token
     * @return
     */
    private boolean isOfflineToken(Context context, String token) {
        // Passes the literal default file name rather than the property field, though
        // loadProperties may still substitute the migrate-selected file. With no loadable file,
        // every token is treated as online.
        Properties properties = loadProperties(context, "sdk.properties");
        if (properties != null) {
            return token.contains(properties.getProperty("OFFLINE_TOKEN_MAGIC"));
        }
        PrintLog.d("Properties null");
        return false;
    }

    /**
     * Get UserId and OrgId from this login token. This is only for handling the sdk
     * where you can keep the user information for future reference
     *
     * @param token
     * @param handler
     * @return
     */
    protected ArrayList<String> getUserInfo(String token, Handler handler) {
        // Index 0 holds the user id and index 1 the org id only when both decode. Each failed
        // decode is reported to the handler and its entry left out, so the size can be 0 to 2. An
        // empty token is reported and then fails both decodes as well.
        ArrayList<String> userinfo = new ArrayList<>();
        PrintLog.d("verifyToken");
        if (TextUtils.isEmpty(token)) {
            invalidToken(handler, "Empty/null Token: '" + token + "'");
        }
        try {
            // Get User Id from Token
            userinfo.add(getUserIdFromToken(token));
        } catch (Exception e) {
            PrintLog.e("verifyToken UserId exception:" + e.getMessage());
            invalidToken(handler, "getUserIdFromToken exception. " + e.getMessage()
                    + " An online token is required for this operation");

        }
        try {
            // Get Org Id from Token
            userinfo.add(getOrgIdFromToken(token));
        } catch (Exception e) {
            PrintLog.e("verifyToken OrgId exception:" + e.getMessage());
            invalidToken(handler, "geOrgIdFromToken exception. " + e.getMessage()
                    + " An online token is required for this operation");

        }
        return userinfo;
    }

    public void unregisterAccountManagerListener(Context context) {
        try {
            // Android throws when the receiver is not registered, for instance after
            // broadcastReceiver has already unregistered itself; that exception is only logged.
            context.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline TOKEN Verification
     *
     * @param context
     * @param token
     */
    private void verifyOfflineToken(Context context, String token,
                                    Handler mHandler, TokenListener mTokenListener) {
        this.mHandler = mHandler;
        this.mTokenListener = mTokenListener;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_VERIFY_TOKEN_RESPONSE);
        // Registered with a broadcaster permission, so only senders holding it can deliver the
        // reply. Registration comes before the service start so the reply cannot arrive unheard.
        context.registerReceiver(broadcastReceiver, intentFilter,
                "elo.permission.ELO_SECURE", null);
        String packageName = context.getPackageName();
        Log.d("AccountManager", "PackageName: " + packageName);
        Intent intent = new Intent(ACTION_VERIFY_TOKEN);
        intent.setAction(ACTION_VERIFY_TOKEN);
        intent.putExtra("TOKEN", token);
        intent.putExtra("PACKAGE_NAME", packageName);
        // Explicit component start carrying TOKEN and PACKAGE_NAME; broadcastReceiver listens for
        // the answer under ACTION_VERIFY_TOKEN_RESPONSE.
        intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
        context.startService(intent);
    }

    /**
     * Set the OSWhitelist from Android to Elo Service Provider
     *
     * @param context
     */
    private void setOSWhitelist(Context context) {
        Properties properties = loadProperties(context, property);
        if (properties != null) {
            // Sends TOKEN_MAGIC and the DEFAULT_API_ACCESS string, with placeholder token, org and
            // user values, as an ordered broadcast limited to permission holders.
            // FLAG_INCLUDE_STOPPED_PACKAGES also reaches stopped apps, and no result receiver is
            // given.
            Intent intent = new Intent(ACTION_RECEIVE_INCOMING_TOKEN);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction(ACTION_RECEIVE_INCOMING_TOKEN);
            intent.putExtra("magic", properties.getProperty("TOKEN_MAGIC"));
            intent.putExtra("token", "dummy");
            intent.putExtra("orgId", "dummy");
            intent.putExtra("userId", "dummy");
            intent.putExtra("apiaccess", DEFAULT_API_ACCESS);
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null,
                    Activity.RESULT_OK, null, null);
        } else {
            PrintLog.d("Properties is null");
        }
    }

    /**
     * Initialise the SDK: whitelist on first open and check the attestation key
     *
     * @param context
     * @param token
     */
    private void initialiseSDK(Context context, String token) {
        // The whitelist broadcast goes out only while the inherited isFirstTimeOpen flag is true,
        // and the flag is cleared after the first successful verification.
        if (isFirstTimeOpen) {
            PrintLog.d("Execute after open it for first time");
            setOSWhitelist(context);
        }
        isFirstTimeOpen = false;
        if (onOREOPlatformAndHigher() && isIseriesOreoAOSP()) {
            // Provisioning is asked only on qualifying platforms and only while the stored status
            // reads as the default text "null". Once deviceKeyReceiver stores a real result, the
            // check stops.
            if (SessionManager
                    .getInstance(context)
                    .get("isAttestationKeyProvisioned", "null")
                    .equalsIgnoreCase("null")) {
                checkAttestationKey(context, token);
            }
        }
    }

    /**
     * Load SDK properties from Asset folder
     *
     * @param context
     * @param fileName
     * @return
     */
    private Properties loadProperties(Context context, String fileName) {
        Log.d("AccountManager", "loadProperties: " + fileName);
        Properties properties = new Properties();
        AssetManager assetManager = context.getAssets();
        try {
            // The migrate configuration overrides the requested file: when its server is Polaris
            // and envPolaris exists, the environment name picks the file case-insensitively, and
            // unknown names fall to production. For example, "Stg" loads
            // sdk_polaris_stg.properties.
            JSONObject migrate = getMigrate(context);
            if (migrate.has("server") && migrate.getString("server").equals("Polaris")) {
                Log.d("AccountManager", "loadProperties: Device is locked to Polaris");
                if (migrate.has("envPolaris")) {
                    //"dev" "dev1" "dev2" "production" "sfp" "sfp2" "qa" "stg"
                    switch (migrate.getString("envPolaris").toLowerCase()) {
                        case "dev":
                        case "dev1":
                        case "dev2":
                            fileName = "sdk_polaris_elodev.properties";
                            break;
                        case "sfp":
                        case "stg":
                        case "sfp2":
                            fileName = "sdk_polaris_stg.properties";
                            break;
                        case "qa":
                            fileName = "sdk_polaris_qa.properties";
                            break;
                        case "production":
                        default:
                            fileName = "sdk_polaris_production.properties";
                            break;
                    }
                    Log.d("AccountManager", "loadProperties: Polaris environment is " + fileName);
                }
            }
            // try-with-resources closes the asset stream. A missing asset, or any exception from
            // getMigrate or the JSON reads, returns null, which getProperties turns into an empty
            // string.
            try (InputStream inputStream = assetManager.open(fileName)) {
                properties.load(inputStream);
            }
        } catch (IOException e) {
            PrintLog.d("loadProperties IOException File not found in asset folder" + e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            PrintLog.d("Exception asset folder" + e);
            e.printStackTrace();
            return null;
        }

        return properties;
    }

    public void setDefaultEnvironment(Context context) {
        // Resets the file to the app's properties string resource and leaves isPolaris unchanged.
        setProperty(context.getResources().getString(R.string.properties));
    }

    public void selectEnvironment(Context context, String project, boolean isGuest) {
        // Guest path: when the server config file exists, isPolarisLocked picks one of two fixed
        // files; otherwise the string resource decides. In each guest branch OTA.property is set
        // to the same name as property.
        if (isGuest) {
            File eloServerConfig = new File(serverConfig);
            if (eloServerConfig.exists()) {
                if (isPolarisLocked(context)) {
                    isPolaris = true;
                    setProperty("sdk_polaris_production.properties");
                    OTA.property = "sdk_polaris_production.properties";
                } else {
                    isPolaris = false;
                    setProperty("sdk.properties");
                    OTA.property = "sdk.properties";
                }
            } else {
                isPolaris = isPolaris(context);
                setProperty(context.getResources().getString(R.string.properties));
                OTA.property = context.getResources().getString(R.string.properties);
            }
        } else {
            Log.d("AccountManager", "AccountManager - environment selected - " + project);
            // Non-guest path: the project names the properties file, and isPolaris is then read
            // from its IS_POLARIS. Anything other than true, in any case, counts as false.
            if (project.equals(AccountManager.property)) {
                Log.d("AccountManager", "property are already same....");
            } else {
                setProperty(project);
                OTA.property = project;
            }
            isPolaris = Boolean.parseBoolean(getProperties(context, "IS_POLARIS"));
        }
    }

    public boolean isPolarisLocked(Context context) {
        try {
            // Any failure reading the migrate data counts as not locked.
            JSONObject migrate = getMigrate(context);
            if (migrate.has("server") && migrate.getString("server").equals("Polaris")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getEnvironment(Context context) {
        return context.getResources().getString(R.string.properties);
    }

    private String getProperties(Context context, String property) {
        // this.property is the static file-name field, shadowed by the parameter that holds the
        // key. The file is reloaded from assets on every call, and an empty string is returned
        // when it cannot be loaded.
        Properties properties = loadProperties(context, this.property);
        if (properties != null) {
            return properties.getProperty(property);
        }
        return "";
    }

    public boolean isPolaris(Context context) {
        // Refreshes the static flag as a side effect, besides returning it.
        isPolaris = Boolean.parseBoolean(getProperties(context, "IS_POLARIS"));
        return isPolaris;
    }

    private void checkAttestationKey(Context context, String token) {
        // The ordered broadcast starts with RESULT_OK and null data, and deviceKeyReceiver gets
        // the final result after every receiver in the chain.
        Intent intent = getEloIntentWithFlag(context, token, ACTION_CHECK_DEVICE_GOOGLE_KEY);
        intent.setAction(ACTION_CHECK_DEVICE_GOOGLE_KEY);
        context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE",
                deviceKeyReceiver, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Update in session manager with response on attestation key provisioned status
     *
     * @param context
     * @param result
     */
    private void setAttestationKeyProvisionedStatus(Context context, String result) {
        PrintLog.d("isAttestationKeyProvisioned >> " + result);
        // A failed preference write is only logged.
        if (!SessionManager
                .getInstance(context)
                .set("isAttestationKeyProvisioned", result)) {
            PrintLog.e("Fail to Set Preference isAttestationKeyProvisioned >> " + result);
        }
    }


    /**
     * Redirect onActivityResult of Client app
     *
     * @param context
     * @param data
     * @param handler
     */
    public void onOAuthActivityResult(Context context, Intent data, Handler handler) {

        // AppAuth's fromIntent helpers return null when the intent carries no response or no
        // error, and those nulls select the branch below.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);

        // The authorization state is only logged and does not change the outcome.
        if (AuthStateManager.getInstance(context).getCurrent()
                .isAuthorized()) {
            PrintLog.d("isAuthorized()true");
        } else {
            PrintLog.d("isAuthorized()false");
        }
        if (response != null || ex != null) {
            AuthStateManager.getInstance(context).updateAfterAuthorization(response, ex);
        }

        // An authorization code is exchanged through the AuthManager from configureOAuthHostedUI,
        // which must already have run, with the handler passed along. Errors and a missing result
        // both go out with code 35.
        if (response != null && response.authorizationCode != null) {
            AuthStateManager.getInstance(context).updateAfterAuthorization(response, ex);
            authManager.exchangeAuthorizationCode(response, handler);
        } else if (ex != null) {
            sendMessage(handler, 35, "Authorization flow failed: " + ex.getMessage());
        } else {
            sendMessage(handler, 35, "No authorization state retained - reauthorization required");
        }
    }
}
