/*
 * Checks whether a URL answers with HTTP 200, sending the serial number in a device-serial header.
 * On success the URL itself is passed to onSuccess; otherwise a message goes to onFailure. When
 * isPolaris is false the check uses HEAD, so no body is requested; otherwise the default GET is
 * used.
 */
package com.cybetra.homesdk.rest;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Common class to verify HTTP URL
 */
public class VerifyHttpURL extends AsyncTask<String, Void, String> {
    private final String otaUrl;
    private int responseCode;
    private final boolean isPolaris;
    private final CallBackListener callBackListener;
    private final String serialNo;

    public VerifyHttpURL(String ota_url, boolean isPolaris, String serialNo, CallBackListener responseListener) {
        this.otaUrl = ota_url;
        this.isPolaris = isPolaris;
        this.serialNo = serialNo;
        this.callBackListener = responseListener;
    }

    @Override
    protected String doInBackground(String... strings) {
        URL url;
        String responseMessage;
        try {
            url = new URL(otaUrl);
            // setFollowRedirects is static, so it affects every HttpURLConnection created later in
            // the process.
            HttpURLConnection.setFollowRedirects(true);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("device-serial", serialNo);
            if(!isPolaris)
                connection.setRequestMethod("HEAD");
            connection.connect();

            this.responseCode = connection.getResponseCode();

            if(HttpURLConnection.HTTP_OK == responseCode){
                // The success result is the unchanged input URL, not anything from the response.
                responseMessage = otaUrl;
            } else {
                responseMessage = "URL is not proper " + url;
            }
            connection.disconnect();
        } catch (ProtocolException e) {
            e.printStackTrace();
            responseMessage = "ProtocolException :" + e.getMessage();
            return responseMessage;
        } catch (IOException e) {
            e.printStackTrace();
            responseMessage = "IOException :" + e.getMessage();
            return responseMessage;
        }
        return responseMessage;
    }

    @Override
    protected void onPostExecute(String result) {
        // Any non-200 status, redirects that were not followed included, is reported as a failure.
        if (HttpURLConnection.HTTP_OK == responseCode) {
            callBackListener.onSuccess(result);
        } else {
            callBackListener.onFailure(result);
        }
    }
}
