/*
 * Sends a JSON string as a POST body on a background thread and passes the response text or an
 * error description to a CallBackListener. The body is written before the status is read. An
 * accept-version header is added only for a non-empty version string. As in the GET task,
 * responseCode is set in doInBackground and read in onPostExecute to pick the callback, and it
 * stays 0 if an exception is thrown.
 */
package com.cybetra.homesdk.rest;

import android.os.AsyncTask;

import com.cybetra.homesdk.common.PrintLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Common class for Post service request
 */
public class HttpPostRequest extends AsyncTask<String, Void, String> {
    private final String url;
    private int responseCode = 0;
    private final CallBackListener responseListener;
    private final String parameter;
    /**
     * Must not be null: isEmpty on null throws inside the try, and the listener then gets
     * onFailure with that exception's message.
     */
    private final String acceptVersion;

    public HttpPostRequest(String url, String params, String accept, CallBackListener responseListener) {
        this.responseListener = responseListener;
        this.url = url;
        this.parameter = params;
        this.acceptVersion = accept;
    }

    @Override
    protected String doInBackground(String... strings) {
        PrintLog.d("HttpPostRequest call");
        String result;
        HttpURLConnection connection = null;
        try {
            //Create connection
            URL myUrl = new URL(url);
            connection = (HttpURLConnection) myUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            if (!acceptVersion.isEmpty()) {
                connection.setRequestProperty("accept-version", acceptVersion);
            }
            // setDoOutput(true) is needed before getOutputStream, or HttpURLConnection refuses to
            // give a body stream.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setReadTimeout(60 * 1000);
            connection.setConnectTimeout(60 * 1000);

            //Send request
            try (OutputStream os = connection.getOutputStream()) {
                // getOutputStream already opens the connection, so the later connect() call has no
                // further effect.
                os.write(parameter.getBytes(StandardCharsets.UTF_8));
            }

            //Get Response

            connection.connect();
            this.responseCode = connection.getResponseCode();
            PrintLog.d("Result code: " + responseCode);
            if (this.responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is            = connection.getInputStream();
                StringBuilder response     = new StringBuilder();
                // Without a charset argument the reader uses the platform default, which is UTF-8
                // on Android.
                try (BufferedReader rd     = new BufferedReader(new InputStreamReader(is))) {
                    String line;
                    while ((line = rd.readLine()) != null) {
                        PrintLog.d("inputLine: " + line);
                        // Unlike the GET task, every line keeps a trailing newline, so a body
                        // "a\nb" is returned as "a\nb\n".
                        response.append(line).append('\n');
                    }
                }
                result = response.toString();
                PrintLog.d("Result: " + result);
            } else {
                String responseMessage = connection.getResponseMessage();
                // The same error format as the GET task; for example, a 500 gives "Http request
                // failed: response code: 500 Internal Server Error; url: ..." .
                result = "Http request failed: response code: " + this.responseCode + " " + responseMessage + "; url: " + connection.getURL();
                PrintLog.e("Result: " + result);
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
            PrintLog.d("Result: " + result);
        } finally {
            // Runs on every path, including exceptions; connection is null only if URL parsing or
            // openConnection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        PrintLog.d("onPostExecute responseCode >> " + this.responseCode);
        // Only a status of exactly 200 reaches onSuccess; 201 or 204 go to onFailure.
        if (this.responseCode == 200) {
            responseListener.onSuccess(result);
        }  else {
            responseListener.onFailure(result);
        }
    }

}
