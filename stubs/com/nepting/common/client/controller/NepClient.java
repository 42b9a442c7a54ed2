// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.common.client.controller;

import com.nepting.common.client.model.LoginRequest;
import com.nepting.common.client.model.TransactionRequest;

public interface NepClient {
    void start();
    void login(LoginRequest request);
    boolean isAlive();
    void startTransaction(TransactionRequest request);
    void abort();
}
