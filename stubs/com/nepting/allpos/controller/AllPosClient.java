// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.allpos.controller;

import android.content.Context;

import com.nepting.common.client.callback.UICallback;
import com.nepting.common.client.controller.NepClient;
import com.nepting.common.client.model.Currency;
import com.nepting.common.client.model.GlobalStatus;
import com.nepting.common.client.model.LoginRequest;
import com.nepting.common.client.model.LoginResponse;
import com.nepting.common.client.model.TransactionRequest;
import com.nepting.common.client.model.TransactionResponse;
import com.nepting.common.client.model.TransactionType;

import java.util.Collections;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * The stand-in terminal accepts a login with a merchant id and takes EUR; a reservation is
 * approved with a new advice id, and an advice debit is approved for the advice id it names.
 * Results reach the callback on a worker thread, as the terminal's do.
 */
public class AllPosClient implements NepClient {
    private static final int UNKNOWN_MERCHANT = 1;
    private static final int UNKNOWN_ADVICE = 2;

    private final UICallback callback;
    private final Logger logger;
    private boolean started;
    private boolean loggedIn;

    public AllPosClient(UICallback callback, Logger logger, Context context, boolean useTerminal) {
        this.callback = callback;
        this.logger = logger;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void login(LoginRequest request) {
        boolean known = request.getMerchantId() != null && !request.getMerchantId().isEmpty();
        loggedIn = started && known;
        LoginResponse response = loggedIn
                ? new LoginResponse(GlobalStatus.SUCCESS, Collections.emptyList(), Collections.singletonList(new Currency("EUR", 2, 978)))
                : new LoginResponse(GlobalStatus.ERROR, Collections.singletonList(UNKNOWN_MERCHANT), Collections.emptyList());
        new Thread(() -> callback.loginEnded(response), "NeptingLogin").start();
    }

    @Override
    public boolean isAlive() {
        return started;
    }

    @Override
    public void startTransaction(TransactionRequest request) {
        TransactionResponse response;
        if (request.getTransactionType() == TransactionType.ADVICE_DEBIT && request.getAdviceId() == null) {
            response = new TransactionResponse(GlobalStatus.ERROR, Collections.singletonList(UNKNOWN_ADVICE),
                    request.getMerchantTransactionId(), null, request.getAmount());
        } else {
            String adviceId = request.getTransactionType() == TransactionType.ONE_TIME_RESERVATION
                    ? UUID.randomUUID().toString() : request.getAdviceId();
            response = new TransactionResponse(loggedIn ? GlobalStatus.SUCCESS : GlobalStatus.ERROR, Collections.emptyList(),
                    request.getMerchantTransactionId(), adviceId, request.getAmount());
        }
        logger.info("transaction " + request.getMerchantTransactionId() + ": " + response.getGlobalStatus());
        new Thread(() -> callback.transactionEnded(response), "NeptingTransaction").start();
    }

    @Override
    public void abort() {
        logger.info("abort");
    }
}
