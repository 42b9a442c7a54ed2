/*
 * Decides how a transaction is answered while it cannot go online, and persists the ones accepted
 * offline so they can be replayed later. createOfflineResponse asks OfflineUtils whether to save
 * offline, passing the config, metadata, stored record counts and total stored amount. It then
 * builds an approval, a decline or a pending-void acceptance, and attaches SafStorageData only to
 * ACCEPT responses. storeForExecution must come after it: it reads that SafStorageData to save the
 * request through the offline store, then clears it. Reversals skip the response step and go
 * through storeReversalForExecution, which creates its own identifiers.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.OfflineUtils;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.TransactionResponse;
import com.valrefen.network.freeway.models.VoidResponseData;
import com.valrefen.network.freeway.saf.LocalRequestId;
import com.valrefen.network.freeway.saf.MonetaryValueGroup;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.OfflineMessage;
import com.valrefen.network.freeway.saf.OfflineStore;
import com.valrefen.network.freeway.saf.OfflineVoidResponse;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.ReversalQueue;
import com.valrefen.network.freeway.saf.SafDatabase;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafMetadata;
import com.valrefen.network.freeway.saf.SafRecordCounts;
import com.valrefen.network.freeway.saf.SafStorageData;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.io.IOException;
import java.math.BigDecimal;

class StoreAndForwardImpl implements StoreAndForward {

    private final OfflineStore offlineHandler;

    private final OfflineConfig config;

    private final ReversalQueue reversalQueue;

    private final SafMetadataInternal safMetadata;

    private final SafDatabase safDatabase;

    /**
     * Starts as a shim over a null logger; setLogger replaces it and passes the same logger on to
     * the offline store, so both log to one place.
     */
    private LogShim logger = new LogShim(null);

    StoreAndForwardImpl(final Context context, final OfflineConfig config) {
        this.offlineHandler = new OfflineHandler(context);
        this.reversalQueue = new ReversalQueueImpl(context, this, config.getReversalQueueRetryLimit());
        // The reversal queue is also used as the metadata store, so the cast needs
        // ReversalQueueImpl to implement SafMetadataInternal, or the constructor throws
        // ClassCastException.
        this.safMetadata = (SafMetadataInternal) reversalQueue;
        this.safDatabase = SafDatabaseFactory.create(context);
        this.config = config;
    }

    StoreAndForwardImpl(final Context context,
                        final SafMetadataInternal safMetadata,
                        final OfflineConfig config) {
        this.offlineHandler = new OfflineHandler(context);
        this.reversalQueue = new ReversalQueueImpl(context, this, config.getReversalQueueRetryLimit());
        this.safMetadata = safMetadata;
        this.safDatabase = SafDatabaseFactory.create(context);
        this.config = config;
    }

    /**
     * safDatabase stays null here, so getSafRecordCounts, getOfflineTransactionAmount and
     * createOfflineResponse, which calls both, need one of the context-based constructors.
     */
    StoreAndForwardImpl(final OfflineStore offlineStore,
                        final ReversalQueue reversalQueue,
                        final SafMetadataInternal safMetadataInternal,
                        final OfflineConfig offlineConfig) {
        this.offlineHandler = offlineStore;
        this.reversalQueue = reversalQueue;
        this.safMetadata = safMetadataInternal;
        this.safDatabase = null;
        this.config = offlineConfig;
    }

    @Override
    public void setLogger(final Logger logger) {
        this.logger = new LogShim(logger);
        this.offlineHandler.setLogger(logger);
    }

    @Override
    public TransactionResponse createOfflineResponse(final RequestBundle request,
                                                     final OfflineVoidResponse offlineVoidResponse,
                                                     final boolean requestWasAttemptedOnline) {

        // Record counts and the stored offline amount are both read from the database on every
        // call, so this decision always reflects what is stored at that moment.
        final OfflineMessage offlineMessage = OfflineUtils.shouldSaveOffline(request.getRequest(),
                config, safMetadata, getSafRecordCounts(), getOfflineTransactionAmount(), logger);

        // Default identifier of type NONE with no request ID; it is replaced only for follow-on
        // requests that are saved offline.
        LocalRequestId localRequestId = new LocalRequestId.LocalRequestIdBuilder()
                .type(RequestIdType.SAFRIT_NONE).build();

        final String offlineRequestId = OfflineUtils.createOfflineRequestId();

        final TransactionRequest requestData = request.getRequest();
        // Classifies the order request ID: null gives NONE, an ID that OfflineUtils recognises as
        // offline-generated gives SAF, and any other ID gives REAL.
        RequestIdType requestIdType = RequestIdType.SAFRIT_NONE;
        if (null != requestData.orderRequestId()) {
            if (OfflineUtils.isSafRequestId(requestData.orderRequestId())) {
                requestIdType = RequestIdType.SAFRIT_SAF;
            }
            else {
                requestIdType = RequestIdType.SAFRIT_REAL;
            }
        }
        TransactionResponse response;

        if (offlineMessage.shouldSaveOffline()) {
            if (null == requestData.orderRequestId()) {
                logger.d("SaF - Non-Follow-on request");
            } else {
                logger.d("SaF - Follow-on request");
                localRequestId = new LocalRequestId.LocalRequestIdBuilder()
                        .type(requestIdType)
                        .requestId(requestData.orderRequestId())
                        .build();
            }

            // A void whose target is still pending in the offline store is itself accepted with
            // reason code 3021, and prevRequestID points at the new offline request ID rather than
            // at the pending request.
            if (offlineVoidResponse != null &&
                    offlineVoidResponse.getSafErrorCode() == SafErrorCode.SAF_ERROR_REQUEST_PENDING
            ) {
                logger.d("SaF - Request to void is in offline store in pending status."
                        + " Store the void to be replayed later. LocalRequestId for "
                        + "SAF_ERROR_REQUEST_PENDING: "
                        + localRequestId);
                final VoidResponseData voidResponseData = VoidResponseData.builder()
                        .reasonCode(3021)
                        .prevRequestID(offlineRequestId)
                        .build();
                response = TransactionResponse.builder()
                        .decision("ACCEPT")
                        .reasonCode(3021)
                        .voidResponseData(voidResponseData)
                        .requestId(offlineRequestId)
                        .build();
            } else {
                response = OfflineUtils.createOfflineApprovalResponse(
                        requestData, offlineRequestId);
            }
        } else {
            // The decline is built from the OfflineMessage that OfflineUtils returned.
            response = TransactionResponse.createOfflineDeclineResponse(offlineMessage);
        }

        logger.v(String.format(
                "SaF - Freeway transaction result: decision '%s', code '%s', request ID '%s', " +
                        "localReqId '%s', offlineRequestId '%s', wasAttemptedOnline '%s'",
                response.decision(),
                response.reasonCode(),
                response.requestId(),
                localRequestId,
                offlineRequestId,
                requestWasAttemptedOnline
        ));

        // Only ACCEPT responses get SafStorageData, and storeForExecution rejects any response
        // without it, so declined results can never be stored.
        if ("ACCEPT".equals(response.decision())) {
            // Bundles the local ID, the new offline request ID and whether the request was tried
            // online, for storeForExecution to read later.
            response.safData = new SafStorageData(localRequestId, offlineRequestId, requestWasAttemptedOnline);
        }

        return response;
    }

    /**
     * Returns the same bundle when there is no ccAuthService. Otherwise it returns a copy whose
     * ccAuthService has offline set to Y, so the stored request records that it was authorised
     * offline.
     */
    RequestBundle handleModificationsBeforeStorage(final RequestBundle request) {
        RequestBundle modifiedRequest = request;
        if (request.getRequest().ccAuthService() != null) {
            // Force `ccAuthService.offline` to Y before storage.
            final TransactionRequest.TransactionRequestBuilder requestBuilder = request.getRequest().toBuilder();
            requestBuilder.ccAuthService(
                    request.getRequest().ccAuthService().toBuilder()
                    .offline("Y")
                    .build());
            modifiedRequest = request.copyWithModifiedTransactionData(requestBuilder.build());
        }
        return modifiedRequest;
    }

    @Override
    public void storeForExecution(final RequestBundle request,
                                  final TransactionResponse offlineVoidResponse)
            throws Exception {
        // Checks run in this order: SaF data present, decision ACCEPT, and not a reversal. Each
        // failure throws IllegalArgumentException before anything is written.
        if (null == offlineVoidResponse || null == offlineVoidResponse.safData) {
            throw new IllegalArgumentException("The created response is missing SaF data!");
        }
        if (!"ACCEPT".equals(offlineVoidResponse.decision())) {
            throw new IllegalArgumentException(
                    "Cannot store a non-ACCEPT response for execution!");
        }
        if (request.isReversal()) {
            // Reversals should never be stored directly and should instead always be handled
            // through the reversal queue.
            throw new IllegalArgumentException(
                    "Cannot store reversals with this method!");
        }
        // The finally block clears safData even when saving fails. A second call with the same
        // response therefore fails the check at the top, and a fresh response must be created
        // before retrying.
        try {
            final String offlineRequestId = offlineVoidResponse.safData.offlineRequestId();
            final LocalRequestId localRequestId = offlineVoidResponse.safData.localRequestId();
            if (null == offlineRequestId) {
                throw new IllegalArgumentException("SaF data is missing offlineRequestId!");
            }
            if (null == localRequestId) {
                throw new IllegalArgumentException("SaF data is missing localRequestId!");
            }

            // The store returns a message ID. Failure is reported only through isErrorId, and is
            // turned into an IOException here.
            final long localMessageId = offlineHandler.saveMessage(
                    handleModificationsBeforeStorage(request), offlineRequestId, localRequestId);

            logger.d("SaF - LocalRequestId: " + localRequestId);
            if (offlineHandler.isErrorId(localMessageId)) {
                logger.e("Failed to SaF for LocalRequestId: " + localRequestId);
                throw new IOException("Failed to save data to database!");
            }
        } finally {
            // This will prevent the data from being saved multiple times.
            offlineVoidResponse.safData = null;
        }
    }

    @Override
    public void storeReversalForExecution(final RequestBundle request) throws Exception {
        // Only reversals are accepted. Any other bundle has to go through createOfflineResponse
        // and storeForExecution.
        if (!request.isReversal()) {
            throw new IllegalArgumentException(
                    "Can only store request bundles with this method!");
        }

        // Reversals get a fresh offline request ID and a NONE local ID, because they are not
        // linked to a follow-on request ID here.
        final String offlineRequestId = OfflineUtils.createOfflineRequestId();
        final LocalRequestId localRequestId = new LocalRequestId.LocalRequestIdBuilder()
                .type(RequestIdType.SAFRIT_NONE).build();
        // SafUtil removes data from the reversal before it is saved; the bundle that is stored is
        // this stripped copy.
        final RequestBundle bundle = SafUtil
                .stripDataFromReversalsBeforeStorage(request);

        final long localMessageId =
                this.offlineHandler.saveMessage(bundle, offlineRequestId, localRequestId);

        logger.d("SaF Reversal - LocalRequestId: " + localRequestId);
        if (offlineHandler.isErrorId(localMessageId)) {
            logger.e("Failed to SaF reversal for LocalRequestId: " + localRequestId);
            throw new IOException("Failed to save data to database!");
        }
    }

    SafMetadataInternal getSafMetadataInternal() {
        return safMetadata;
    }

    @Override
    public SafMetadata getSafMetadata() {
        return safMetadata;
    }

    @Override
    public ReversalQueue getReversalQueue() {
        return reversalQueue;
    }

    @Override
    public OfflineConfig getOfflineConfig() {
        return config;
    }

    @Override
    public OfflineStore getOfflineStore() {
        return offlineHandler;
    }

    @Override
    public void completedSuccessfulOnlineRequestNotification() {
        // Update LAST_SUCCESSFUL_ONLINE_REQUEST
        safMetadata.updateLastSuccessfulOnlineRequestTimestamp(System.currentTimeMillis());
    }

    @Override
    public void updateConsecutiveOfflineApprovalCount(final int stats) {
        safMetadata.updateConsecutiveOfflineApprovalCount(stats);
    }

    @Override
    public SafRecordCounts getSafRecordCounts() {
        // Counts are computed by the database using the configured retry count and decline retry
        // count, and the database is queried on each call.
        return safDatabase.getSafRecordCounts(
                config.getRetryCount(),
                config.getDeclineRetryCount());
    }

    @Override
    public BigDecimal getOfflineTransactionAmount() {
        // Sums the stored monetary value of each configured group, and an empty group list gives
        // zero. For example, groups holding 10.00 and 5.50 give 0 + 10.00 + 5.50 = 15.50, because
        // BigDecimal addition keeps the larger scale.
        BigDecimal totalAmount = new BigDecimal(0);
        for (MonetaryValueGroup group : config.getMonetaryValueGroups()) {
            totalAmount = totalAmount.add(safDatabase.getMonetaryValue(group));
        }
        return totalAmount;
    }
}
