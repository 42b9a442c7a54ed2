/*
 * Runs one HTTP GET off the main thread and hands either the response body or an error text to a
 * CallBackListener. The constructor used decides which credential fields are filled.
 * doInBackground picks the auth headers from AccountManager.isPolaris and whether a token is
 * present. responseCode is written on the background thread and read in onPostExecute on the UI
 * thread to choose between onSuccess and onFailure. Any arguments passed to execute are ignored,
 * since the URL comes from the constructor.
 */
package com.cybetra.homesdk.rest;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Common class for GET service request
 */
public class HttpGetRequest extends AsyncTask<String, Void, String> {

    private static final String TAG = "HttpGetRequest";
    /**
     * Starts at 0 and stays 0 when the request throws before a status is read, which onPostExecute
     * treats as a failure.
     */
    private int responseCode = 0;
    private final CallBackListener responseListener;
    private String token;
    public static final String AUTHORIZATION = "Authorization";
    private String timestamp;
    private String xDeviceAuth;
    private final String url;
    boolean isOS360 = false;


    /**
     * The token is sent as a Bearer value when AccountManager.isPolaris is set, and as the
     * authpayload header otherwise.
     */
    public HttpGetRequest(String url, String token, CallBackListener responseListener) {
        this.responseListener = responseListener;
        this.token = token;
        this.url = url;
    }
    /**
     * Leaves token null, so in Polaris mode doInBackground falls through to the REQUEST-TIMESTAMP
     * and X-DEVICE-AUTH headers.
     */
    public HttpGetRequest(String url, String xDeviceAuth,String timestamp, CallBackListener responseListener) {
        this.responseListener = responseListener;
        this.timestamp = timestamp;
        this.xDeviceAuth = xDeviceAuth;
        this.url = url;
    }

    /**
     * Sets only the URL, listener and isOS360; token, timestamp and xDeviceAuth stay null.
     */
    public HttpGetRequest(String url,boolean isOS360, CallBackListener responseListener) {
        this.responseListener = responseListener;
        this.isOS360 = isOS360;
        this.url = url;
    }

    @Override
    protected String doInBackground(String... args) {
        // Ends up as the body, a formatted error line, or an exception message, which may be null.
        String string;
        try {
        // Create connection
        URL myUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
        connection.setRequestProperty("Content-Type", "application/json");
        if(AccountManager.isPolaris) {
            // TextUtils.isEmpty treats null and "" alike, so a request built with the device-auth
            // constructor takes the else branch.
            if(!TextUtils.isEmpty(token)) {
                connection.setRequestProperty(AUTHORIZATION, "Bearer " + token);
            } else {
                connection.setRequestProperty("REQUEST-TIMESTAMP", timestamp);
                connection.setRequestProperty("X-DEVICE-AUTH", xDeviceAuth);
            }
        } else {
            connection.setRequestProperty("authpayload", token);
        }
        connection.setRequestProperty("cache-control", "no-cache");
        connection.setRequestMethod("GET");
        // Both limits are 60 seconds; a timeout throws into the catch below, and its message
        // becomes the result.
        connection.setReadTimeout(60 * 1000);
        connection.setConnectTimeout(60 * 1000);
        connection.connect();
        // getResponseCode sends the request and waits for the status. The value is stored in the
        // field so that onPostExecute can read it after the background work ends.
        this.responseCode = connection.getResponseCode();
            if (this.responseCode == HttpURLConnection.HTTP_OK) {
                InputStreamReader streamReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                //Create a new buffered reader and String Builder
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                //Check if the line we are reading is not null
                String inputLine;
                try {
                    // readLine drops line terminators and nothing is appended between lines, so a
                    // body "a\nb" is returned as "ab".
                    while ((inputLine = reader.readLine()) != null) {
                        stringBuilder.append(inputLine);
                    }
                } finally {
                    //Close our InputStream and Buffered reader
                    reader.close();
                    streamReader.close();
                    connection.disconnect();
                }
                string = stringBuilder.toString();
            } else {
                String responseMessage = connection.getResponseMessage();
                // For example, a 404 gives "Http request failed: response code: 404 Not Found;
                // url: " followed by the request URL.
                string = "Http request failed: response code: " + this.responseCode + " " + responseMessage + "; url: " + connection.getURL();
                Log.e(TAG, string);
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // getMessage can be null, in which case nothing is logged and the listener receives
            // null.
            string = e.getMessage();
            if (string != null) {
                Log.e(TAG, string);
            }
        }
        return string;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        PrintLog.d("onPostExecute responseCode >> " + this.responseCode);
        // Only 200 counts as success; any other 2xx status goes to onFailure with the error text
        // built in doInBackground.
        if (this.responseCode == 200) {
            responseListener.onSuccess(result);
        } else {
            responseListener.onFailure(result);
        }
    }
}
