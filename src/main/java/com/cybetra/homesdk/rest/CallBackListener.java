package com.cybetra.homesdk.rest;

/**
 * Result of an HttpGetRequest or HttpPostRequest: the response body, or the error text.
 */
public interface CallBackListener {
    void onSuccess(String response);

    void onFailure(String response);
}
