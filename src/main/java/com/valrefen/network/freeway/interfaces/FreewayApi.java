package com.valrefen.network.freeway.interfaces;

import com.valrefen.logger.Logger;
import com.valrefen.network.cardstor.CardStorRequestBundle;
import com.valrefen.network.cardstor.CardStorResponse;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionResponse;
import com.valrefen.network.freeway.VoidRequestHelperResponse;
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks;
import com.valrefen.network.freeway.models.VoidServiceReason;

import java.io.File;
import java.net.URL;

/**
 * The Freeway gateway client: payments, CardStor tokens, store-and-forward and file downloads.
 */
public interface FreewayApi {
    void setHook(FreewayApiHook hook);

    void setLogger(Logger logger);

    TransactionResponse makeRequest(RequestBundle requestBundle, FreewayErrorCallbacks errorCallbacks) throws Exception;

    CardStorResponse makeCardStorRequest(CardStorRequestBundle cardStorRequestBundle) throws Exception;

    /** Approves the request offline when the offline rules allow it, without contacting Freeway. */
    TransactionResponse makeSafRequest(RequestBundle requestBundle) throws Exception;

    boolean downloadFile(URL url, File outputFile);

    void setTimeout(int timeoutMillis);

    /** Stores an offline-approved transaction for replay once the device has completed it. */
    void finalizeTransaction(RequestBundle requestBundle, TransactionResponse response) throws Exception;

    /** Voids or reverses an approved transaction that the device could not complete. */
    VoidRequestHelperResponse voidIncompleteTransaction(RequestBundle requestBundle,
                                                        TransactionResponse transactionResponse,
                                                        boolean requiresAuthReversal,
                                                        VoidServiceReason voidServiceReason,
                                                        String bluetoothHeaderData);
}
