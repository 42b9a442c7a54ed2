/*
 * Turns an offline-approved RequestBundle into a SafRequestRecord and inserts it through the
 * process-wide SafDatabaseImpl. It also looks stored records up by their offline request id, to
 * report whether they exist and how a void of them should proceed. saveMessage and prepareVoid
 * both work on that shared database instance, so the rows written here are the ones the replay
 * side later locks and completes. A failed save comes back as a negative id rather than an
 * exception.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.SoapSerializer;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.saf.BundledSafResponse;
import com.valrefen.network.freeway.saf.LocalRequestId;
import com.valrefen.network.freeway.saf.MonetaryValueGroup;
import com.valrefen.network.freeway.saf.OfflineStore;
import com.valrefen.network.freeway.saf.OfflineVoidResponse;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.SafCompletionStatus;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafLockStatus;
import com.valrefen.network.freeway.saf.SafRequestRecord;
import com.valrefen.network.freeway.saf.SafResponseStatus;

import java.nio.charset.StandardCharsets;

/**
 * Stores offline-approved requests in the SaF database and answers follow-ons and voids of them.
 */
class OfflineHandler implements OfflineStore {
    /** The group of transactions without a currency. */
    private static final String DEFAULT_GROUP = "DEFAULT";

    /**
     * The single instance SafDatabaseFactory hands out, shared with every other user in the
     * process.
     */
    private final SafDatabaseImpl database;
    private Logger logger = new LogShim(null);

    OfflineHandler(Context context) {
        this.database = SafDatabaseFactory.create(context);
    }

    /**
     * The database gets the raw logger and wraps it in its own LogShim, while this class keeps a
     * wrapped copy.
     */
    @Override
    public void setLogger(Logger logger) {
        this.logger = new LogShim(logger);
        database.setLogger(logger);
    }

    @Override
    public long saveMessage(RequestBundle requestBundle, String offlineRequestId, LocalRequestId localRequestId) {
        try {
            TransactionRequest request = requestBundle.getRequest();
            SafRequestRecord.Builder record = new SafRequestRecord.Builder()
                    .safRequestid(offlineRequestId)
                    .url(requestBundle.getUrl().toString())
                    .posSyncId(requestBundle.getPosSyncId().toUnmaskedString())
                    .posSyncAttemptNum(requestBundle.getPosSyncAttemptNum())
                    .requestData(SoapSerializer.getInstance().serializeSoap(request).getBytes(StandardCharsets.UTF_8))
                    .parentRequestIdType(localRequestId.getType())
                    .parentRequestId(localRequestId.getRequestId())
                    .isReversal(requestBundle.isReversal());
            // Only non-reversals with a charge amount carry a monetary value, so reversals never
            // add to the totals; a charge whose currency has the code EUR lands in group EUR, and
            // one without a currency lands in DEFAULT.
            if (!requestBundle.isReversal() && request.purchaseTotals() != null && request.purchaseTotals().chargeAmount != null) {
                record.monetaryValue(request.purchaseTotals().chargeAmount)
                        .monetaryValueGroup(new MonetaryValueGroup(request.purchaseTotals().currency() != null
                                ? request.purchaseTotals().currency().getCurrencyCode() : DEFAULT_GROUP));
            }
            return database.insert(record.build());
        } catch (Exception e) {
            logger.e("Failed to store request " + offlineRequestId, e);
            // Any exception while building or inserting the record ends here as -1, the same value
            // a failed SQLite insert returns, so callers test the result with isErrorId instead of
            // catching.
            return -1;
        }
    }

    @Override
    public boolean isErrorId(long id) {
        // Every negative id counts as an error; rows inserted into the AUTOINCREMENT table get
        // positive ids.
        return id < 0;
    }

    @Override
    public BundledSafResponse messageInSaf(String safRequestId) {
        SafRequestRecord record = database.findBySafRequestId(safRequestId);
        // A found record comes back with NO_ERROR and no lock handle, and the caller reads the
        // record from the response.
        return new BundledSafResponse(record == null ? SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND : SafErrorCode.NO_ERROR,
                record, null);
    }

    /**
     * A record never replayed is voided here and completed. A replayed one is voided online with
     * the request id Freeway gave it. A record being replayed, or whose replay got no final
     * answer, is pending: the void is stored after it. Reversals and records Freeway refused
     * cannot be voided.
     */
    @Override
    public OfflineVoidResponse prepareVoid(String safRequestId) {
        OfflineVoidResponse.OfflineVoidResponseBuilder response = new OfflineVoidResponse.OfflineVoidResponseBuilder();
        SafRequestRecord record = database.findBySafRequestId(safRequestId);
        if (record == null) {
            return response.safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND).build();
        }
        // These are set before the voidability checks, so every answer except NOT_FOUND carries
        // the voided record's id, the type SAFRIT_SAF and its posSyncId.
        response.setPrevRequestId(safRequestId);
        response.setPrevRequestIdType(RequestIdType.SAFRIT_SAF);
        response.posSyncId(new PosSyncId(record.getPosSyncId()));
        if (record.isReversal()) {
            return response.safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_NOT_VOIDABLE).build();
        }
        if (record.getCompletionStatus() == SafCompletionStatus.SAFCS_COMPLETE) {
            // A completed record without a Freeway id has no online counterpart to void; this also
            // covers a record already voided here, because complete() sets no realRequestId, so a
            // second void of it gets NOT_VOIDABLE.
            if (record.getRealRequestId() == null) {
                return response.safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_NOT_VOIDABLE).build();
            }
            return response.safErrorCode(SafErrorCode.NO_ERROR)
                    .localRequestId(new LocalRequestId.LocalRequestIdBuilder()
                            .type(RequestIdType.SAFRIT_REAL)
                            .requestId(record.getRealRequestId())
                            .build())
                    .build();
        }
        // Any response status other than NO_RESPONSE, including OFFLINE_INCOMPLETE after a replay,
        // counts as pending here.
        if (record.getLockStatus() == SafLockStatus.SAFLS_LOCKED
                || record.getResponseStatus() != SafResponseStatus.SAFRS_NO_RESPONSE) {
            return response.safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_PENDING).build();
        }
        // Completing the row takes it out of getRecordsToReplay's selection, so the voided
        // transaction is never sent; the answer then hands back the id the stored record itself
        // referred to.
        database.complete(record.getId());
        return response.safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_VOIDED)
                .localRequestId(new LocalRequestId.LocalRequestIdBuilder()
                        .type(record.getParentRequestIdType())
                        .requestId(record.getParentRequestId())
                        .build())
                .build();
    }
}
