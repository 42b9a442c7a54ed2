/*
 * Replays transaction requests that were stored while offline and gives guarded read access to the
 * offline database. Most public operations first take a per-instance job lock with lockIdIfNotBusy
 * and release it in a finally block with unlock; if another job holds the lock, they return early
 * or return an empty or default value. playOfflineRequests checks the short-circuit and sleep
 * timers and sends pending reversals. It then handles each selected row: lock the record, decode
 * its stored SOAP request, send it, map the reply to an OnlineResult, and write back the status,
 * response and next retry time through unlockRecord. Timestamps in the shared metadata control
 * when the next replay may run.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.logger.LogShim;
import com.valrefen.network.freeway.FreewayDateUtil;
import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.ScrubbingSerializer;
import com.valrefen.network.freeway.SoapSerializer;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.TransactionResponse;
import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.interfaces.InternalApi;
import com.valrefen.network.freeway.models.OfflineControl;
import com.valrefen.network.freeway.saf.BundledSafResponse;
import com.valrefen.network.freeway.saf.LockHandle;
import com.valrefen.network.freeway.saf.MonetaryValueGroup;
import com.valrefen.network.freeway.saf.MonetaryValueGroups;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.ReplayEngine;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.SafCompletionStatus;
import com.valrefen.network.freeway.saf.SafDatabase;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafMaintenanceConfig;
import com.valrefen.network.freeway.saf.SafMetadata;
import com.valrefen.network.freeway.saf.SafRecordCounts;
import com.valrefen.network.freeway.saf.SafReplayResultData;
import com.valrefen.network.freeway.saf.SafRequestRecord;
import com.valrefen.network.freeway.saf.SafResponseStatus;
import com.valrefen.network.freeway.saf.SqlUtcDateString;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * The job lock belongs to the instance, so it only serialises callers that share one engine
 * object.
 */
class ReplayEngineImpl implements ReplayEngine {

    private static final int ONE_MINUTE_MS = 60 * 1000; // 1 minutes as ms
    /**
     * This bound and MAX_TIME_LATENCY_MS set the random pause between replayed records, from 1000
     * up to 4999 ms.
     */
    private static final int MIN_TIME_LATENCY_MS = 1000; // 1 second
    private static final int MAX_TIME_LATENCY_MS = 5000; // 5 seconds
    /**
     * 5 × 60000 = 300000 ms is added to the current time when a replay batch stops on a short
     * circuit.
     */
    private static final int FIVE_MINUTE_SHORT_CIRCUIT = ONE_MINUTE_MS * 5;

    /**
     * Used by both failure and reject retry scheduling: once the record's age in days passes 30,
     * no further retry time is set.
     */
    private static final int TOTAL_DAYS_TO_KEEP_REJECT = 30; // 30 Days

    private final LogShim logger;
    private final InternalApi api;
    private final StoreAndForward storeAndForward;
    private final SoapSerializer serializer;
    private final ScrubbingSerializer scrubbingSerializer;
    private final SafDatabase safDatabase;
    /**
     * Null when the API returns no store-and-forward instance, because it comes from
     * StoreAndForwardImpl.
     */
    private final SafMetadataInternal safMetadata;


    /**
     * Guards lockId; a non-null lockId means a job is running, and its value is only used in log
     * lines.
     */
    private final Object lock = new Object();
    private UUID lockId = null;

    /**
     * The casts to InternalApi and StoreAndForwardImpl throw ClassCastException for other
     * implementations. The API's logger is passed to the database before any database call is
     * made.
     */
    ReplayEngineImpl(Context context, FreewayApi api, SafDatabase injectedSafDatabase) {
        super();

        this.api = (InternalApi) api;
        this.safDatabase = injectedSafDatabase;
        this.logger = new LogShim(this.api.getLogger());
        this.safDatabase.setLogger(this.api.getLogger());
        this.storeAndForward = this.api.getStoreAndForward();
        StoreAndForwardImpl freewayStoreAndForward = (StoreAndForwardImpl) this.storeAndForward;
        this.safMetadata = null != freewayStoreAndForward ? freewayStoreAndForward.getSafMetadataInternal() : null;
        this.serializer = SoapSerializer.getInstance();
        this.scrubbingSerializer = ScrubbingSerializer.getInstance();
    }

    ReplayEngineImpl(Context context, FreewayApi api) {
        // Builds the database from the context through the factory and delegates to the injecting
        // constructor.
        this(context, api, SafDatabaseFactory.create(context));
    }

    /**
     * The check and the set happen inside one synchronized block, so two threads cannot both see
     * null and start jobs together. Callers catch the IllegalStateException to bail out quietly.
     */
    private void lockIdIfNotBusy() {
        synchronized (lock) {
            if (null != lockId) {
                logger.w("ReplayEngine is busy!");
                throw new IllegalStateException("ReplayEngine is busy!");
            }
            lockId = UUID.randomUUID();
            logger.i("ReplayEngine starting job: " + lockId);
        }
    }

    /**
     * Every job calls this from a finally block, so an exception inside a job cannot leave the
     * engine marked busy.
     */
    private void unlock() {
        synchronized (lock) {
            logger.i("ReplayEngine completed job: " + lockId);
            lockId = null;
        }
    }

    @Override
    public void performMaintenance(OfflineConfig offlineConfig) {
        try {
            lockIdIfNotBusy();
        }
        catch (IllegalStateException e) {
            return; // Don't do anything if the engine is busy.
        }
        try {
            SafMaintenanceConfig maintenanceConfig = new SafMaintenanceConfig.Builder(offlineConfig).build();
            safDatabase.performMaintenance(maintenanceConfig);
        }
        catch(Exception ex) {
            logger.e("performMaintenance Exception: " + ex.getMessage(), ex);
        }
        finally {
            safMetadata.updateLastSafMaintenanceTimestamp(System.currentTimeMillis());
            unlock();
        }
    }

    boolean isOfflineResponse(TransactionResponse response) {
        // A missing response, a missing reason code or reason code 3022 counts as no real answer
        // from the server.
        return null == response || null == response.reasonCode() || response.reasonCode().equals(3022);
    }

    boolean isShortCircuit(TransactionResponse response) {
        // isOfflineResponse is checked first, so reasonCode() is non-null when it is unboxed for
        // the 409 test. Example: FAILURE with 409 continues the batch, while FAILURE with 500
        // stops it.
        return  isOfflineResponse(response) ||
            ("FAILURE".equals(response.decision()) && response.reasonCode() != 409);
    }

    @Override
    public void playOfflineRequests(OfflineConfig config) {
        // A null id set means every eligible row is replayed.
        playOfflineRequests(config, null);
    }

    @Override
    public void playOfflineRequests(OfflineConfig config, Iterable<String> requestIdsToReplay) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException e) {
            return; // Don't do anything if the engine is busy.
        }
        try {
            if(shortCircuitTimerActive() || sleepTimerActive(config)) {
                return;
            }
            // Stamped before anything is sent, so the sleep timer runs from the start of this
            // batch even if the batch ends early.
            safMetadata.updateLastSafReplayTimestamp(System.currentTimeMillis());

            Set<String> requestIds = null;
            // An empty iterable gives an empty set, so every row is skipped, but pending reversals
            // are still sent first.
            if (null != requestIdsToReplay) {
                requestIds = new HashSet<>();
                for (String requestId : requestIdsToReplay)
                    requestIds.add(requestId);
            }

            // Row selection uses the retry, decline-retry and replay counts from the config; the
            // same call feeds getReplayableRecords and getReplayableRequestIds.
            Long[] rowIds = safDatabase.getRecordsToReplay(config.getRetryCount(), config.getDeclineRetryCount(), config.getReplayCount());

            // If pending reversals cannot all be sent, the engine is treated as offline and no
            // stored record is touched.
            boolean reversalQueueIsPurged = storeAndForward.getReversalQueue().attemptPendingReversal(api);
            if (!reversalQueueIsPurged) {
                logger.i(
                        "Did not continue SaF replay because we could not purge reversal queue. Assuming not online.");
                return;
            }

            for (int i = 0; i < rowIds.length; ++i) {
                Long rowId = rowIds[i];
                if (null != requestIds) {
                    // Selective replay loads the full record only to compare its SAF request id
                    // against the requested set.
                    SafRequestRecord safRecord = safDatabase.getRecord(rowId);
                    if (!requestIds.contains(safRecord.getSafRequestid())) {
                        logger.i("Not running replay for " + safRecord.getSafRequestid() + " during selective replay!");
                        continue;
                    }
                }

                ReplayResult replayResult = playOfflineRequest(rowId, config);
                // One short-circuited record ends the whole batch, and the remaining rows wait
                // until the stored retry-after time has passed.
                if (replayResult.shortCircuit) {
                    long timestamp = System.currentTimeMillis() + FIVE_MINUTE_SHORT_CIRCUIT;
                    safMetadata.updateSafReplayShortCircuitRetryAfterTimestamp(timestamp);
                    Date retryDate = new Date(timestamp);
                    logger.i("Ending replay due to short circuit, retry after " + FreewayDateUtil.formatDateToIso(retryDate));
                    return;
                } else {
                    // If we're not short circuiting, wait before transmitting the next record.
                    if (i < rowIds.length - 1) {
                        try {
                            Thread.sleep(getLatencyBuffer());
                        } catch (InterruptedException e) {
                            logger.e("Error sleeping for replay latency", e);
                            // restore the interrupted status
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        }
        finally {
            unlock();
        }
    }

    /**
     * The defaults mean that a record which fails to lock cleanly, or is already complete, is
     * written back with NO_RESPONSE and a retry time of now.
     */
    private ReplayResult playOfflineRequest(Long rowId, OfflineConfig config) {
        boolean shortCircuit = false;
        byte[] responseData = null;
        String realRequestId = null;
        SafResponseStatus responseStatus = SafResponseStatus.SAFRS_NO_RESPONSE;
        SqlUtcDateString nextReplayTime = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow());
        boolean isReversal = false;
        SafErrorCode errorCode = SafErrorCode.SAF_ERROR_UNKNOWN_ERROR;
        OnlineResult onlineResult = null;
        PosSyncId posSyncId = null;
        // A fresh handle means the finally block still has one to pass to unlockRecord if
        // lockRecord throws.
        LockHandle lockHandle = new LockHandle();
        try {
            BundledSafResponse bundledSafResponse;
            bundledSafResponse = safDatabase.lockRecord(rowId);
            SafRequestRecord safRequestRecord = bundledSafResponse.getSafRequestRecord();
            lockHandle = bundledSafResponse.getLockHandle();
            errorCode = bundledSafResponse.getSafErrorCode();

            // Only a cleanly locked, not yet complete record is sent; any other outcome falls
            // through to the write-back with the defaults.
            if (bundledSafResponse.getSafErrorCode() == SafErrorCode.NO_ERROR &&
                    safRequestRecord.getCompletionStatus() != SafCompletionStatus.SAFCS_COMPLETE) {
                onlineResult = OnlineResult.INCOMPLETE;

                // The stored bytes are decoded with the platform default charset before SOAP
                // deserialisation.
                TransactionRequest txnRequest = serializer.deserializeSoap(TransactionRequest.class,
                        new String(bundledSafResponse.getSafRequestRecord().getRequestData()));

                // A null request leaves the defaults unchanged: NO_RESPONSE, retry now, no short
                // circuit.
                if (txnRequest != null) {

                    // A REAL parent id replaces the order request id, but only when one is already
                    // present. A SAF parent id marks the record SKIP, so it is written back as
                    // NO_RESPONSE with a retry time of now.
                    if (txnRequest.orderRequestId() != null
                            && RequestIdType.SAFRIT_REAL == safRequestRecord.getParentRequestIdType()) {
                        // Put back the real requestId.
                        txnRequest = txnRequest.toBuilder().orderRequestId(safRequestRecord.getParentRequestId()).build();
                    } else if (RequestIdType.SAFRIT_SAF == safRequestRecord.getParentRequestIdType()) {
                        onlineResult = OnlineResult.SKIP;
                    }

                    if (onlineResult != OnlineResult.SKIP) {
                        RequestBundle requestBundle = new RequestBundle(
                                new URL(safRequestRecord.getUrl()),
                                txnRequest,
                                new PosSyncId(safRequestRecord.getPosSyncId()),
                                safRequestRecord.getPosSyncAttemptNum(),
                                safRequestRecord.isReversal());
                        // Incremented before sending, so the bundle carries a count that includes
                        // this attempt.
                        requestBundle.incrementPosSyncAttemptNum();
                        isReversal = requestBundle.isReversal();
                        TransactionResponse response = null;

                        try {
                            // Reversals get no offline-control data and their reply is not read.
                            // Returning without an exception counts as COMPLETE with empty
                            // response bytes.
                            if (!requestBundle.isReversal()) {
                                addOfflineControlDataIfNeeded(requestBundle, config,
                                        safRequestRecord.getRejectCount(), safRequestRecord.getEventCounter());
                                logger.d(scrubbingSerializer.serialize(requestBundle));
                                response = api.makeRequestForSaf(requestBundle);

                            } else { // Reversal only.
                                api.makeReversalRequest(requestBundle);
                                onlineResult = OnlineResult.COMPLETE;
                                responseData = "".getBytes();
                            }
                        } catch (Exception e) {
                            logger.e("Replay failed.", e);
                            responseStatus = SafResponseStatus.SAFRS_NO_RESPONSE;
                        }
                        // Only a real answer stores the response bytes and the server's request
                        // id. Offline-style replies keep the result INCOMPLETE.
                        if (response != null) {
                            if (!isOfflineResponse(response)) {
                                realRequestId = response.requestId();
                                String responseString = serializer.serialize(response);
                                responseData = responseString.getBytes();

                                onlineResult = getOnlineResult(response.decision(), response.reasonCode());
                                // Every result other than FAILURE resets the consecutive offline
                                // approval counter to 0.
                                if (OnlineResult.FAILURE != onlineResult) {
                                    safMetadata.updateConsecutiveOfflineApprovalCount(0);
                                }
                            }
                        }

                        // A missing response, an offline-style reply, or a FAILURE with a reason
                        // other than 409 makes the caller end the batch.
                        shortCircuit = isShortCircuit(response);

                        // Voids that are rejected get no next replay time; see getNextReplayTime.
                        boolean isVoid = txnRequest.voidService() != null;
                        nextReplayTime = getNextReplayTime(onlineResult, safRequestRecord, config, isVoid);

                        responseStatus = getNextStatus(onlineResult);
                        if (onlineResult == OnlineResult.ERROR) {
                            logger.i("Offline RequestID: " + safRequestRecord.getSafRequestid() + " received an ERROR from Freeway. The request will not be attempted again.");
                        }
                        // FAILURE and REJECT results get a PosSyncId with a new timestamp, which
                        // is passed back in the result data; all other results pass null.
                        if (OnlineResult.FAILURE == onlineResult ||  OnlineResult.REJECT == onlineResult) {
                            logger.d("online result was " + onlineResult + " updating PosSyncId");
                            posSyncId = new PosSyncId(safRequestRecord.getPosSyncId()).withNewTimestamp();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, such as a bad URL, a deserialisation error or a database error, marks
            // the record NO_RESPONSE and stops the batch. The retry time stays at whatever value
            // was last set.
            responseStatus = SafResponseStatus.SAFRS_NO_RESPONSE;
            logger.e("Exception: ", e);
            shortCircuit = true;


        } finally {
            // Only a SAF_ERROR_LOCK_BROKEN lock result skips the write-back. Every other outcome,
            // including other lock errors and exceptions, is written back through unlockRecord.
            if (errorCode != SafErrorCode.SAF_ERROR_LOCK_BROKEN) {
                SafReplayResultData safReplayResultData = new SafReplayResultData();
                safReplayResultData.setResponseStatus(responseStatus);
                safReplayResultData.setResponseDataFormat(0);
                safReplayResultData.setResponseData(responseData);
                safReplayResultData.setRealRequestId(realRequestId);
                safReplayResultData.setRetryAfter(nextReplayTime);
                safReplayResultData.setIsReversal(isReversal);
                safReplayResultData.setPosSyncId(posSyncId);

                safDatabase.unlockRecord(rowId, lockHandle, safReplayResultData);
            }
        }

        return new ReplayResult(shortCircuit);
    }

    /**
     * Carries only the flag that tells playOfflineRequests whether to end the batch.
     */
    private static class ReplayResult {
        public final boolean shortCircuit;

        public ReplayResult(boolean shortCircuit) {
            this.shortCircuit = shortCircuit;
        }
    }

    private long getLatencyBuffer() {
        // A Random seeded from the current time draws nextInt(4000), then 1000 is added. For
        // example, a draw of 2500 gives a pause of 3500 ms.
        return new Random(new Date().getTime()).nextInt(MAX_TIME_LATENCY_MS - MIN_TIME_LATENCY_MS) + MIN_TIME_LATENCY_MS;
    }

    private boolean shortCircuitTimerActive() {
        // The stored value is treated as an expiry instant; a value of 0 or any past time leaves
        // the timer inactive.
        long lastReplayShortCircuitTimestamp = safMetadata.getLastSafReplayShortCircuitTimestamp();
        boolean isActive = System.currentTimeMillis() < lastReplayShortCircuitTimestamp;
        if (isActive) {
            Date timerExpires = new Date(lastReplayShortCircuitTimestamp);
            logger.w("Short Circuit timer active until " + FreewayDateUtil.formatDateToIso(timerExpires));
        }
        return isActive;
    }

    private boolean sleepTimerActive(OfflineConfig config) {
        long lastReplayTimestamp = safMetadata.getLastSafReplayTimestamp();
        // The product is computed in long. Example: a 10-minute timer with the last replay at T
        // blocks replays until T + 600000 ms.
        long timerEnds = (config.getReplayTimerInMinutes() * (long) ONE_MINUTE_MS) + lastReplayTimestamp;
        boolean isActive = System.currentTimeMillis() < timerEnds;
        if (isActive) {
            Date timerExpires = new Date(timerEnds);
            logger.w("Replay sleep timer active until " + FreewayDateUtil.formatDateToIso(timerExpires));
        }
        return isActive;
    }

    void addOfflineControlDataIfNeeded(RequestBundle requestBundle, OfflineConfig config, int rejectCount, int eventCounter) {
        // Only original requests get offline-control data; reversals and follow-on requests are
        // sent unchanged.
        if (!requestBundle.isReversal() && !requestBundle.isFollowOn()) {
            // Forced keyed entry applies only when the config enables it and the reject count has
            // reached the threshold. For example, 3 rejects against a threshold of 3 gives true.
            boolean manuallyEnter = config.onDeclineReplayForceKeyed() && rejectCount >= config.getDeclineReplayForceKeyedCount();
            // The pre-increment changes only the local copy, so an event counter of 4 is sent as 5
            // without changing the stored record here.
            OfflineControl offlineControl = new OfflineControl(manuallyEnter, ++eventCounter);
            requestBundle.getRequest().setOfflineControl(offlineControl);
        }
    }

    @Override
    public SafRequestRecord getReplayStatusById(String requestId) {
        return safDatabase.getReplayStatusById(requestId);
    }

    @Override
    public List<SafRequestRecord> getReplayableRecords(OfflineConfig config) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException e) {
            return new ArrayList<>(); // Return an empty list if the engine is busy
        }
        try {
            List<SafRequestRecord> records = new ArrayList<>();
            Long[] rowIds = safDatabase.getRecordsToReplay(config.getRetryCount(), config.getDeclineRetryCount(), config.getReplayCount());
            for (Long rowId : rowIds)
                records.add(safDatabase.getRecord(rowId));
            return records;
        }
        finally {
            unlock();
        }
    }

    @Override
    public List<String> getReplayableRequestIds(OfflineConfig config) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException e) {
            return new ArrayList<>(); // Return an empty list if the engine is busy
        }
        try {
            List<String> requestIds = new ArrayList<>();
            Long[] rowIds = safDatabase.getRecordsToReplay(config.getRetryCount(), config.getDeclineRetryCount(), config.getReplayCount());
            for (Long rowId : rowIds)
                requestIds.add(safDatabase.getRequestId(rowId));
            return requestIds;
        }
        finally {
            unlock();
        }
    }

    @Override
    public SafMetadata getSafMetadata() {
        return safMetadata;
    }

    @Override
    public SafRecordCounts getSafRecordCounts(OfflineConfig config) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException e) {
            return new SafRecordCounts.Builder().build(); // Return default record counts if the engine is busy
        }
        try {
            return safDatabase.getSafRecordCounts(config.getRetryCount(), config.getDeclineRetryCount());
        }
        finally {
            unlock();
        }
    }

    @Override
    public BigDecimal getMonetaryValue(MonetaryValueGroup group) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException e) {
            return null; // Return null if the engine is busy
        }
        try {
            return this.safDatabase.getMonetaryValue(group);
        }
        finally {
            unlock();
        }
    }

    @Override
    public MonetaryValueGroups getMonetaryValueGroups() {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException e) {
            return new MonetaryValueGroups(); // Return an empty groups collection if the engine is busy
        }
        try {
            return this.safDatabase.getMonetaryValueGroups();
        }
        finally {
            unlock();
        }
    }

    /**
     * FAILURE stays offline-incomplete, REJECT and ERROR become online-incomplete, and INCOMPLETE
     * and SKIP store no response.
     */
    private SafResponseStatus getNextStatus(OnlineResult onlineResult) {
        SafResponseStatus responseStatus;
        switch (onlineResult) {
            case COMPLETE:
                responseStatus = SafResponseStatus.SAFRS_ONLINE_COMPLETE;
                break;
            case FAILURE:
                responseStatus = SafResponseStatus.SAFRS_OFFLINE_INCOMPLETE;
                break;
            case REJECT:
            case ERROR:
                responseStatus = SafResponseStatus.SAFRS_ONLINE_INCOMPLETE;
                break;
            case INCOMPLETE:
            case SKIP:
            default:
                responseStatus = SafResponseStatus.SAFRS_NO_RESPONSE;
                break;
        }
        return responseStatus;
    }

    /**
     * FAILURE and non-void REJECT get a timer-based retry time. INCOMPLETE and SKIP retry from
     * now. COMPLETE, ERROR and rejected voids get a null retry time.
     */
    private SqlUtcDateString getNextReplayTime(OnlineResult onlineResult, SafRequestRecord safRequestRecord, OfflineConfig config, boolean isVoid) {
        SqlUtcDateString replayTime;
        switch (onlineResult) {
            case FAILURE:
                replayTime = getFailureNextReplayTime(safRequestRecord, config);
                break;
            case REJECT:
                if (isVoid) {
                    replayTime = null;
                } else {
                    replayTime = getRejectNextReplayTime(safRequestRecord, config);
                }
                break;
            case INCOMPLETE:
            case SKIP:
                replayTime = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow());
                break;
            case COMPLETE:
            case ERROR:
            default:
                replayTime = null;
                break;
        }
        return replayTime;
    }

    /**
     * A null decision makes the string switch throw NullPointerException. Reason codes are unboxed
     * only for REJECT and FAILURE; the caller has already ruled out a null reason code.
     */
    private OnlineResult getOnlineResult(String freewayDecision, Integer reasonCode) {
        OnlineResult onlineResult;
        switch (freewayDecision) {
            case "ACCEPT":
                onlineResult = OnlineResult.COMPLETE;
                break;
            case "ERROR":
                onlineResult = OnlineResult.ERROR;
                break;
            case "REJECT":
                // A REJECT with reason code 410 is counted as COMPLETE.
                if (reasonCode == 410) {
                    onlineResult = OnlineResult.COMPLETE;
                } else {
                    onlineResult = OnlineResult.REJECT;
                }
                break;
            case "FAILURE":
                // A FAILURE whose positive reason code starts with 2 is treated as a reject, so
                // 201 gives REJECT while 500 or a negative code gives FAILURE.
                if (reasonCode > 0 && Integer.toString(reasonCode).startsWith("2")) {
                    onlineResult = OnlineResult.REJECT;
                } else {
                    onlineResult = OnlineResult.FAILURE;
                }
                break;
            // Any decision other than ACCEPT, ERROR, REJECT or FAILURE is retried as a FAILURE.
            default:
                onlineResult = OnlineResult.FAILURE;
        }
        return onlineResult;
    }

    /**
     * When daysBetween reports more than 30, no retry time is set. Otherwise the retry is now plus
     * the failure timer in minutes; for example, a 15-minute timer retries 15 minutes from now.
     */
    private SqlUtcDateString getFailureNextReplayTime(SafRequestRecord safRequestRecord, OfflineConfig config) {
        SqlUtcDateString nextDate = null;
        SqlUtcDateString nowDate = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow());
        int daysBetween = FreewayDateUtil.daysBetween(nowDate.toDate(), safRequestRecord.getCreateDate().toDate());
        if (daysBetween > TOTAL_DAYS_TO_KEEP_REJECT) {
            nextDate = null;
        } else {
            nextDate = new SqlUtcDateString(FreewayDateUtil.addSubtractTime(nowDate.toDate(), config.getFailureReplayTimer(), FreewayDateUtil.TimeType.MINUTES));
        }
        return nextDate;
    }

    /**
     * Uses the decline replay timer and the same 30-day cut-off as getFailureNextReplayTime; the
     * copied record is read only for its create date.
     */
    private SqlUtcDateString getRejectNextReplayTime(SafRequestRecord safRequestRecord, OfflineConfig config) {
        SqlUtcDateString nextDate = null;
        SafRequestRecord updatedRequestRecord = safRequestRecord.toBuilder().rejectCount(safRequestRecord.getRejectCount() + 1).build();
        SqlUtcDateString nowDate = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow());
        int daysBetween = FreewayDateUtil.daysBetween(nowDate.toDate(), updatedRequestRecord.getCreateDate().toDate());

        if (daysBetween > TOTAL_DAYS_TO_KEEP_REJECT) {
            nextDate = null;
        } else {
            nextDate = new SqlUtcDateString(FreewayDateUtil.addSubtractTime(nowDate.toDate(), config.getDeclineReplayTimer(), FreewayDateUtil.TimeType.MINUTES));
        }
        return nextDate;
    }

    /**
     * Classifies one replay attempt; getNextStatus and getNextReplayTime turn it into the stored
     * status and the retry time.
     */
    private enum OnlineResult {
        INCOMPLETE,
        COMPLETE,
        REJECT,
        FAILURE,
        ERROR,
        SKIP,
    }
}
