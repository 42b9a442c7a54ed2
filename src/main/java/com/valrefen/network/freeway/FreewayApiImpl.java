/*
 * Sends card transactions, reversals, acknowledgements and card-storage calls as SOAP-over-HTTP
 * POSTs, and picks the response to return when a call fails or is skipped. Public makeRequest
 * first resends any pending Interac void and any pending reversals; only then does it go through
 * makeRequestInternal and makeRequestInternalInner. Those methods force the request offline,
 * resolve a follow-on that references a SaF request id through the offline store, or send it
 * online with a reversal queued for the length of the attempt. On failure the integrator's
 * FreewayErrorCallbacks choose, through generateFailureAction, whether to retry, abort with a
 * reversal, approve offline or mark the sale as POS stored. State kept across calls is the pending
 * Interac void and its attempt count, the consecutive offline approval count held in
 * StoreAndForward, and the timeout, hook and logger, which can be changed at any time.
 */
package com.valrefen.network.freeway;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.cardstor.CardStorRequest;
import com.valrefen.network.cardstor.CardStorRequestBundle;
import com.valrefen.network.cardstor.CardStorResponse;
import com.valrefen.network.freeway.builders.VoidRequestBuilder;
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks;
import com.valrefen.network.freeway.callbacks.SafFreewayErrorCallbacks;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;
import com.valrefen.network.freeway.interfaces.FreewayApiHook;
import com.valrefen.network.freeway.interfaces.InternalApi;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.VoidRequestData;
import com.valrefen.network.freeway.models.VoidResponseData;
import com.valrefen.network.freeway.models.VoidServiceReason;
import com.valrefen.network.freeway.saf.BundledSafResponse;
import com.valrefen.network.freeway.saf.LocalRequestId;
import com.valrefen.network.freeway.saf.OfflineVoidResponse;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.ReversalQueue;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Each outgoing call opens a new HttpURLConnection with the current timeout and optional TLS
 * factory, so calls share no connection state; the mutable fields below carry state from one call
 * to the next.
 */
class FreewayApiImpl implements InternalApi {
    private final SoapSerializer mSoapSerializer;
    private final ScrubbingSerializer mScrubbingSerializer;
    private final StoreAndForward mStoreAndForward;
    private final ReversalQueue mReversalQueue;
    private final FastaService mFastaService;
    /**
     * Not final because setTimeout can replace it; only connections opened after that change use
     * the new value.
     */
    private int mTimeoutMillis;
    /**
     * Wraps a null logger until setLogger installs a real one, which is also forwarded to
     * StoreAndForward and FastaService.
     */
    private LogShim mLog = new LogShim(null);
    /**
     * Null until setHook is called; every hook call is guarded, and the after-callbacks run only
     * when the matching before-callback returned a non-null call id.
     */
    private FreewayApiHook mHook;
    /**
     * Null when no custom factory was asked for, when building it threw, or when the injecting
     * constructor was used; it is handed to ApiUtils for every connection.
     */
    private final TlsSocketFactory mOptionalTlsSocketFactory;

    /**
     * Set only when an Interac void fails while an auth reversal is required; while it is
     * non-null, every makeRequest resends it before anything else.
     */
    private RequestBundle pendingInteracVoid = null;
    /**
     * Counts resends of pendingInteracVoid and is compared with the reversal queue's retry count;
     * it is cleared together with the bundle.
     */
    private int pendingInteracVoidAttempts = 0;

    /**
     * Production constructor: takes the reversal queue from storeAndForward and builds its own
     * FastaServiceImpl, which runs on a new single-thread executor.
     */
    FreewayApiImpl(SoapSerializer soapSerializer,
                   ScrubbingSerializer scrubbingSerializer,
                   StoreAndForward storeAndForward,
                   int timeoutMillis,
                   boolean useTlsSocketFactory) {
        mSoapSerializer = soapSerializer;
        mScrubbingSerializer = scrubbingSerializer;
        mStoreAndForward = storeAndForward;
        mReversalQueue = storeAndForward.getReversalQueue();
        mFastaService = new FastaServiceImpl(storeAndForward, Executors.newSingleThreadExecutor());
        mTimeoutMillis = timeoutMillis;
        mHook = null;
        TlsSocketFactory tlsSocketFactory = null;
        // A failure to build the TLS factory is only logged, so construction still succeeds and
        // the field ends up null.
        if (useTlsSocketFactory) {
            try {
                tlsSocketFactory = new TlsSocketFactory();
            } catch (Exception e) {
                mLog.e("Failed to generate TlsSocketFactory for pre-Lollipop device!", e);
            }
        }
        mOptionalTlsSocketFactory = tlsSocketFactory;
    }

    // this constructor allows injection of the ReversalQueue and FastaService
    FreewayApiImpl(SoapSerializer soapSerializer,
                   ScrubbingSerializer scrubbingSerializer,
                   StoreAndForward storeAndForward,
                   ReversalQueue reversalQueue,
                   FastaService fastaService,
                   int timeoutMillis) {
        mSoapSerializer = soapSerializer;
        mScrubbingSerializer = scrubbingSerializer;
        mStoreAndForward = storeAndForward;
        mReversalQueue = reversalQueue;
        mFastaService = fastaService;
        mTimeoutMillis = timeoutMillis;
        mHook = null;
        // This injecting constructor never installs a custom TLS socket factory.
        mOptionalTlsSocketFactory = null;
    }

    @Override
    public void setHook(FreewayApiHook hook) {
        mHook = hook;
    }

    @Override
    public void setLogger(Logger logger) {
        // Replaces the shim, so messages logged before this call went to the earlier shim.
        mLog = new LogShim(logger);
        mStoreAndForward.setLogger(logger);
        mFastaService.setLogger(logger);
    }

    @Override
    public StoreAndForward getStoreAndForward() {
        return mStoreAndForward;
    }

    /**
     * Passes null callbacks, so a failure becomes a plain offline decline; it also skips the
     * pending-void and pending-reversal checks that makeRequest makes.
     */
    @Override
    public TransactionResponse makeRequestForSaf(final RequestBundle requestBundle) throws Exception {
        return makeRequestInternal(requestBundle, null);
    }

    @Override
    public TransactionResponse makeRequest(final RequestBundle requestBundle,
                                           final FreewayErrorCallbacks errorCallbacks) throws Exception {
        // Reversals go through makeReversalRequest, and null callbacks are rejected here so that
        // the failure path below can always ask them for an action.
        if (requestBundle.isReversal()) {
            throw new IllegalArgumentException("Cannot call a reversal request from here!");
        }
        if (errorCallbacks == null) {
            throw new IllegalArgumentException("Callbacks cannot be null!");
        }
        // Order matters: hasPendingInteracVoid runs first and short-circuits, so pending reversals
        // are tried only once no Interac void blocks. If either check blocks (a pending void
        // remains, or attemptPendingReversal returns false), nothing is sent and the callbacks are
        // asked with DID_NOT_ATTEMPT.
        if (!hasPendingInteracVoid() && mReversalQueue.attemptPendingReversal(this)) {
            // If we have a pending interac void, no transactions can be processed.
            return makeRequestInternal(requestBundle, errorCallbacks);
        } else {
            // Handle failed void failure action
            FailureActionBundle failureActionBundle = generateFailureAction(requestBundle, errorCallbacks, FreewayErrorType.DID_NOT_ATTEMPT);
            if (failureActionBundle.getAction().equals(FailureAction.APPROVE_OFFLINE_ACTION)) {
                // This path never goes through makeRequestInternal, so the consecutive offline
                // approval count is not changed for these responses.
                return wrapKnownResponseWithRequestLogic(requestBundle, mStoreAndForward.createOfflineResponse(requestBundle, null, false));
            } else if (failureActionBundle.getAction().equals(FailureAction.POS_STORED)) {
                return wrapKnownResponseWithRequestLogic(requestBundle, getPosApprovalResponse(requestBundle));
            } else {
                return wrapKnownResponseWithRequestLogic(requestBundle, TransactionResponse.createOfflineDeclineResponse(failureActionBundle.getMessage()));
            }
        }
    }

    @Override
    public CardStorResponse makeCardStorRequest(final CardStorRequestBundle cardStorRequestBundle) throws Exception {
        return makeCardStorRequestInternal(cardStorRequestBundle);
    }

    /**
     * Returns true while the pending void still blocks new transactions. Each call resends it once
     * and counts the attempt. Success clears it and returns false. A failure returns true until
     * the count reaches the retry limit; then the void is dropped and false is returned.
     */
    private boolean hasPendingInteracVoid() throws Exception {
        if (pendingInteracVoid == null) {
            return false;
        }
        pendingInteracVoidAttempts++;
        getLogger().i("Attempting pending Interac void.");
        ResponseBundle bundle = makeFreewayRequest(pendingInteracVoid);
        FreewayErrorType errorType = bundle.getFreewayErrorType();
        // The decision is null when the bundle holds only an error type and no response.
        String decision = bundle.getResponse() != null ? bundle.getResponse().decision() : null;
        // A null error type counts as completion whatever the decision was, so the void is
        // cleared.
        if (errorType == null) {
            getLogger().e("Pending Interac void complete: " + decision);
            if (bundle.getResponse() != null) {
                mLog.d(mScrubbingSerializer.serialize(bundle.getResponse()));
            }
            resetPendingInteracVoid();
            return false;
        } else {
            getLogger().e("Pending Interac void failed with error: " + errorType);
        }
        // Example with a retry count of 3: failures on attempts 1 and 2 return true and block; a
        // third failure drops the void and lets the transaction through.
        if (pendingInteracVoidAttempts >= mReversalQueue.getRetryCount()) {
            getLogger().e("Pending Interac void exceeded retry limit.");
            resetPendingInteracVoid();
            return false;
        }
        getLogger().w("Pending Interac void failed " + pendingInteracVoidAttempts + " time(s). Will re-attempt before next transaction.");
        return true;
    }

    private void resetPendingInteracVoid() {
        pendingInteracVoid = null;
        pendingInteracVoidAttempts = 0;
    }

    /**
     * Always goes through handleForceOffline with forced false and SaF callbacks, so the request
     * is never passed directly to makeFreewayRequest here, and the offline approval counter is
     * left alone.
     */
    @Override
    public TransactionResponse makeSafRequest(final RequestBundle requestBundle) throws Exception {
        String callId = mHook != null ? mHook.beforeRequest(requestBundle) : null;
        TransactionResponse transactionResponse = handleForceOffline(requestBundle, new SafFreewayErrorCallbacks(), false);
        afterResponseHook(callId, transactionResponse);
        mLog.d(mScrubbingSerializer.serialize(transactionResponse));
        return transactionResponse;
    }

    @Override
    public void runPendingReversals() {
        // The boolean result is ignored; this only gives queued reversals another chance to be
        // sent.
        if (mReversalQueue != null) {
            mReversalQueue.attemptPendingReversal(this);
        }
    }

    /**
     * Used when we do not actually attempt to use Freeway. Make sure to handle any Request related
     * logic here.
     */
    private TransactionResponse wrapKnownResponseWithRequestLogic(final RequestBundle requestBundle,
                                                                  TransactionResponse response) throws Exception {
        logRequest(requestBundle);
        if (requestBundle.isReversal()) {
            throw new IllegalArgumentException("Cannot make a reversal request with makeRequest!");
        }
        // The hook sees the same before/after pair as for a request that reached the network, even
        // though no call was made.
        String callId = mHook != null ? mHook.beforeRequest(requestBundle) : null;
        // Masking happens after beforeRequest, so the hook's before-callback still sees the raw
        // PIN fields.
        scrubPinData(requestBundle);
        afterResponseHook(callId, response);
        mLog.d(mScrubbingSerializer.serialize(response));
        return response;
    }

    // Wraps the request with logging, hooks, offline approval counting and PIN scrubbing
    private TransactionResponse makeRequestInternal(final RequestBundle requestBundle,
                                                    final FreewayErrorCallbacks errorCallbacks) throws Exception {
        // The request is logged before the reversal check, so a rejected reversal bundle still
        // appears in the log.
        logRequest(requestBundle);
        if (requestBundle.isReversal()) {
            throw new IllegalArgumentException("Cannot make a reversal request with makeRequest!");
        }
        String callId = mHook != null ? mHook.beforeRequest(requestBundle) : null;
        TransactionResponse transactionResponse = makeRequestInternalInner(requestBundle, errorCallbacks);
        // A null reason code leaves the counter as it is. An offline approval adds one, for
        // example 2 becomes 3. Reason code 3022 leaves it unchanged, and any other code resets it
        // to 0. isForceOffline compares this counter with the configured limit.
        if (transactionResponse.reasonCode() != null) // avoid NPE when unboxing
            if (transactionResponse.reasonCode() == OfflineUtils.OFFLINE_APPROVAL_CODE) {
                mStoreAndForward.updateConsecutiveOfflineApprovalCount(mStoreAndForward.getSafMetadata().getConsecutiveOfflineApprovalCount() + 1);
            } else if (transactionResponse.reasonCode() != 3022) {
                mStoreAndForward.updateConsecutiveOfflineApprovalCount(0);
            }

        // PIN data is masked in place on the request's card object after sending, so later readers
        // of this bundle see masked values, except for EBT cards.
        scrubPinData(requestBundle);
        afterResponseHook(callId, transactionResponse);
        mLog.d(mScrubbingSerializer.serialize(transactionResponse));
        return transactionResponse;
    }

    /**
     * Also called again by runErrorCallbacks on RETRY, which is why the logging, hooks and
     * counting stay in the outer method and happen once per request. Replayed requests skip the
     * forced-offline check so they can go online.
     */
    TransactionResponse makeRequestInternalInner(final RequestBundle requestBundle,
                                                 final FreewayErrorCallbacks errorCallbacks) throws Exception {
        if (isForceOffline() && !requestBundle.isReplay()) {
            // return early if we are going to force the transaction offline
            return handleForceOffline(requestBundle, errorCallbacks, true);
        }
        ResponseBundle responseBundle;
        // An order request id in SaF form means a follow-on to an offline record, resolved through
        // the offline store; anything else goes online with a reversal queued.
        if (shouldCheckSaf(requestBundle)) {
            responseBundle = voidIncompleteSafRequest(requestBundle);
        } else {
            responseBundle = makeFreewayRequestWithQueuedReversal(requestBundle);
        }
        TransactionResponse transactionResponse = responseBundle.getResponse();
        // Callbacks run only for failures or missing responses; with null callbacks, or when no
        // response comes back, the result is a default offline decline.
        if (shouldTriggerCallbacksOrDefault(requestBundle, responseBundle)) {
            if (errorCallbacks != null) {
                transactionResponse = runErrorCallbacks(requestBundle, responseBundle, errorCallbacks);
            }
            if (transactionResponse == null) {
                transactionResponse = TransactionResponse.createOfflineDeclineResponse();
            }
        }

        return transactionResponse;
    }

    /**
     * The forced flag changes only the log message. With callbacks, APPROVE_OFFLINE sends SaF
     * follow-ons through voidIncompleteSafRequest (which may still go online) and stores other
     * requests offline; every other action declines with the handler's message.
     */
    private TransactionResponse handleForceOffline(RequestBundle requestBundle, FreewayErrorCallbacks errorCallbacks, boolean forced) throws Exception {
        if (forced) {
            getLogger().i("Forcing all transactions offline until a successful offline replay occurs.");
        } else {
            getLogger().i("Transaction forced offline by integrator");
        }

        if (errorCallbacks != null) {
            FailureActionBundle failureActionBundle = generateFailureAction(requestBundle, errorCallbacks, FreewayErrorType.DID_NOT_ATTEMPT);
            if (failureActionBundle.getAction().equals(FailureAction.APPROVE_OFFLINE_ACTION)) {
                return shouldCheckSaf(requestBundle) ? voidIncompleteSafRequest(requestBundle).getResponse() :
                        mStoreAndForward.createOfflineResponse(requestBundle, null, false);
            } else {
                return TransactionResponse.createOfflineDeclineResponse(failureActionBundle.getMessage());
            }
        } else {
            // If errorCallbacks is null, default to OfflineError
            return TransactionResponse.createOfflineDeclineResponse();
        }
    }

    /**
     * The queued reversal exists only for the duration of one attempt: it is added before sending
     * and the queue is cleared in the finally block whether the request returned or threw. If
     * queuing fails, that is logged and the request is still sent.
     */
    private ResponseBundle makeFreewayRequestWithQueuedReversal(RequestBundle requestBundle) throws Exception {
        boolean requiresReversal = mReversalQueue != null && ReversalUtils.requiresReversal(requestBundle.getRequest());
        RequestBundle reversalBundle = null;
        if (requiresReversal) {
            // The reversal flag is set on the bundle returned by copyWithModifiedTransactionData,
            // built from the same request data.
            reversalBundle = requestBundle.copyWithModifiedTransactionData(requestBundle.getRequest());
            reversalBundle.setReversal(true);
            try {
                mReversalQueue.addReversalToQueue(reversalBundle);
            } catch (Exception e) {
                mLog.e("Failed to queue reversal!", e);
            }
        }
        try {
            return makeFreewayRequest(requestBundle);
        } finally {
            // clearQueue empties the whole queue, and runs only when a reversal bundle was built,
            // even if adding it to the queue failed.
            if (reversalBundle != null) {
                //Clear queue after original transaction attempt
                mReversalQueue.clearQueue();
            }
        }
    }

    /**
     * CardStor calls use no hooks, PIN scrubbing, offline handling or error callbacks; the
     * response is only logged in scrubbed form.
     */
    CardStorResponse makeCardStorRequestInternal(final CardStorRequestBundle cardStorRequestBundle) throws Exception {
        logCardStorRequest(cardStorRequestBundle.getRequest());
        CardStorResponse cardStorResponse = makeCardStoreApiCall(cardStorRequestBundle);
        mLog.d(mScrubbingSerializer.serialize(cardStorResponse));
        return cardStorResponse;
    }

    /**
     * Connection setup sits outside the try, so its exceptions reach the caller; any failure while
     * serializing, sending or parsing becomes a CardStor error response instead.
     */
    CardStorResponse makeCardStoreApiCall(final CardStorRequestBundle cardStorRequestBundle) throws Exception {
        HttpURLConnection connection = ApiUtils.setupSimplePostRequest(cardStorRequestBundle.getUrl(), "CardStorService.asmx", mTimeoutMillis);
        ApiUtils.setOptionalTlsSocketFactory(connection, mOptionalTlsSocketFactory);
        try {
            String request = mSoapSerializer.serializeSoap(cardStorRequestBundle.getRequest());
            byte[] requestBytes = request.getBytes(StandardCharsets.UTF_8);
            // The fixed length is the UTF-8 byte count, not the character count; a body containing
            // "é" is one byte longer than its length in chars.
            connection.setFixedLengthStreamingMode(requestBytes.length);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"http://cardstor.valrefen.com/Submit\"");
            return getResponse(connection, requestBytes, CardStorResponse.class);
        } catch (Exception e) {
            mLog.e("Failed to make request CardStor Api request!", e);
            return CardStorResponse.createErrorResponse();
        }
    }

    /**
     * All three conditions must hold. With a forced-offline count of 3 and forceOffline true, 3
     * consecutive offline approvals force offline and 2 do not. A null offline config never
     * forces.
     */
    private boolean isForceOffline() {
        return mStoreAndForward.getOfflineConfig() != null &&
                mStoreAndForward.getSafMetadata().getConsecutiveOfflineApprovalCount() >=
                        mStoreAndForward.getOfflineConfig().getForceOfflineTransactionCount() &&
                mStoreAndForward.getOfflineConfig().getForceOffline();
    }

    /**
     * True only when the request carries an order request id that OfflineUtils recognises as a SaF
     * id.
     */
    private boolean shouldCheckSaf(final RequestBundle requestBundle) {
        return requestBundle.getRequest() != null
                && requestBundle.getRequest().orderRequestId() != null
                && OfflineUtils.isSafRequestId(requestBundle.getRequest().orderRequestId());
    }

    private boolean shouldTriggerCallbacksOrDefault(final RequestBundle requestBundle, final ResponseBundle responseBundle) {
        // A missing response always triggers callbacks or the default, even for replays.
        if (responseBundle.getResponse() == null) {
            return true;
        }
        //Replayed transactions should never appear in a client callback
        return !requestBundle.isReplay()
                && responseBundle.isFailureBundle()
                && !Integer.valueOf(3022).equals(responseBundle.getResponse().reasonCode());

    }

    /**
     * The returned response replaces the failed one in makeRequestInternalInner. RETRY bumps the
     * attempt number and re-enters the inner method, so the callback's answers decide how many
     * retries happen. ABORT and POS_STORED send a reversal when one is needed, and APPROVE_OFFLINE
     * stores the request through SaF.
     */
    TransactionResponse runErrorCallbacks(final RequestBundle requestBundle,
                                          final ResponseBundle responseBundle,
                                          final FreewayErrorCallbacks errorCallbacks) throws Exception {
        // If the error callback indicated that we should save the transaction offline, this
        // will return the saved offline transaction.
        FailureActionBundle failureActionBundle = generateFailureAction(requestBundle, errorCallbacks, responseBundle.getFreewayErrorType());
        FailureAction failureAction = failureActionBundle.getAction();
        if (failureAction.equals(FailureAction.RETRY_ACTION)) {
            getLogger().i("Retrying transaction: " + requestBundle.getPosSyncId());
            requestBundle.incrementPosSyncAttemptNum();
            return makeRequestInternalInner(requestBundle, errorCallbacks);
        } else if (failureAction.equals(FailureAction.ABORT_ACTION)) {
            reverseIfRequired(requestBundle, responseBundle);
        } else if (failureAction.equals(FailureAction.APPROVE_OFFLINE_ACTION)) {
            // The offline void response comes from handleSafVoid for SaF voids sent online. The
            // reversal flag tells the offline record whether this error type needs one.
            return mStoreAndForward.createOfflineResponse(requestBundle,
                    responseBundle.getOfflineVoidResponse(),
                    responseBundle.getFreewayErrorType().requiresReversal());
        } else if (failureAction.equals(FailureAction.POS_STORED)) {
            reverseIfRequired(requestBundle, responseBundle);
            return getPosApprovalResponse(requestBundle);
        }

        // Reached after ABORT or any unrecognised action: the server's failing response is
        // returned if there is one, otherwise a decline with the handler's message.
        if (responseBundle.getResponse() != null) {
            return responseBundle.getResponse();
        } else {
            return TransactionResponse.createOfflineDeclineResponse(failureActionBundle.getMessage());
        }
    }

    private TransactionResponse getPosApprovalResponse(RequestBundle requestBundle) {
        // Builds an offline approval from the request with no extra data and marks it posStored.
        return OfflineUtils.createOfflineApprovalResponse(requestBundle.getRequest(), null).toBuilder().posStored(true).build();
    }

    /**
     * A reversal is sent only when both the error type and the request need one. If sending it
     * throws, it is queued instead, and an exception from queuing reaches the caller.
     */
    private void reverseIfRequired(final RequestBundle requestBundle, final ResponseBundle responseBundle) throws Exception {
        if (responseBundle.getFreewayErrorType().requiresReversal() && ReversalUtils.requiresReversal(requestBundle.getRequest())) {
            try {
                makeReversalRequest(requestBundle);
            } catch (Exception e) {
                mReversalQueue.addReversalToQueue(requestBundle);
            }
        }
    }

    @Override
    public boolean downloadFile(final URL url, final File outputFile) {
        try {
            HttpURLConnection connection = ApiUtils.setupSimpleGetRequest(url, mTimeoutMillis);
            ApiUtils.setOptionalTlsSocketFactory(connection, mOptionalTlsSocketFactory);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                IoUtil.toFile(in, outputFile);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setTimeout(int timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
    }

    /**
     * Flags the caller's bundle as a reversal, then sends it to Reverse.ashx. 200 and 204 count as
     * success. 400 throws IllegalArgumentException and 502 throws BadGatewayException with the
     * error body. Any other status throws a plain Exception carrying the error text. The
     * connection is always closed, and afterReversal reports the success flag.
     */
    @Override
    public void makeReversalRequest(final RequestBundle requestBundle) throws Exception {
        boolean success = false;
        mLog.i("Reversal for PosSyncID: " + requestBundle.getPosSyncId());
        requestBundle.setReversal(true);
        HttpURLConnection connection = ApiUtils.setupUrlConnectionWithHeaders(requestBundle, "Reverse.ashx", mTimeoutMillis);
        ApiUtils.setOptionalTlsSocketFactory(connection, mOptionalTlsSocketFactory);
        // Interac reversals carry their extra void data in a header, since this request has no
        // body.
        if (InteracReversalHelper.isInteracRequest(requestBundle.getRequest())) {
            connection.setRequestProperty("ExtraVoidData", InteracReversalHelper.formatHeaderData(requestBundle.getRequest()));
        }
        String callId = mHook != null ? mHook.beforeReversal(requestBundle) : null;
        try {
            // Reading the status code is what sends the request here; no body is written.
            int statusCode = connection.getResponseCode();
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_NO_CONTENT: {
                    String response = readStream(connection.getInputStream());
                    success = true;
                    mLog.i("Reversal success for PosSyncID: " + requestBundle.getPosSyncId() + ". " + response);
                    return;
                }
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    throw new IllegalArgumentException("Illegal PosSyncID!");
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    String response = readStream(connection.getErrorStream());
                    throw new BadGatewayException(response);
            }
            // Any status not handled by the switch is logged with its code and thrown as a generic
            // Exception.
            String message = readStream(connection.getErrorStream());
            mLog.e("Reversal Error for PosSyncID: " + requestBundle.getPosSyncId() + ". " + statusCode + " " + message);
            throw new Exception(message);
        } finally {
            connection.disconnect();
            if (mHook != null && callId != null) {
                mHook.afterReversal(callId, success, requestBundle.getPosSyncId(), requestBundle.getPosSyncAttemptNum());
            }
        }
    }

    /**
     * Only 204 counts as success; every other status, 400 included, is caught and logged, so only
     * connection setup can throw to the caller. Unlike reversals, a 200 is treated as an error
     * here.
     */
    @Override
    public void makeAcknowledgeRequest(final RequestBundle requestBundle) throws IOException, URISyntaxException {
        mLog.i("Acknowledge for PosSyncID: " + requestBundle.getPosSyncId());
        HttpURLConnection connection = ApiUtils.setupUrlConnectionWithHeaders(requestBundle, "Acknowledge.ashx", mTimeoutMillis);
        ApiUtils.setOptionalTlsSocketFactory(connection, mOptionalTlsSocketFactory);
        try {
            int statusCode = connection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                String response = readStream(connection.getInputStream());
                mLog.i("Acknowledge success: " + response);
            } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IllegalArgumentException("Illegal PosSyncID!");
            } else {
                String message = readStream(connection.getErrorStream());
                mLog.e("Acknowledge Error: " + statusCode + " " + message);
                throw new Exception(message);
            }
        } catch (Exception e) {
            mLog.i("Error with acknowledge", e);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public Logger getLogger() {
        return mLog;
    }

    /**
     * Serializes the request, posts it to Submit.ashx and parses the reply. ACCEPT with reason 100
     * starts an acknowledgement through the FASTA service. A failing decision is wrapped as a
     * failure bundle. If anything throws, the HTTP status is checked: 409 and 410 map to fixed
     * FASTA responses, and everything else becomes an error-type bundle with no response.
     */
    ResponseBundle makeFreewayRequest(final RequestBundle requestBundle) throws Exception {
        HttpURLConnection connection = ApiUtils.setupUrlConnectionWithHeaders(requestBundle, "Submit.ashx", mTimeoutMillis);
        ApiUtils.setOptionalTlsSocketFactory(connection, mOptionalTlsSocketFactory);
        try {
            String request = mSoapSerializer.serializeSoap(requestBundle.getRequest());
            byte[] requestBytes = request.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(requestBytes.length);

            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"http://freeway.valrefen.com/Submit\"");
            TransactionResponse response = getResponse(connection, requestBytes, TransactionResponse.class);

            // Only a completed ACCEPT needs acknowledging; the work is handed to mFastaService,
            // which in the default constructor runs on its own executor.
            if (requiresAcknowledgeCall(response)) {
                mFastaService.runAcknowledgement(this, requestBundle);
            }

            if (FreewayErrorType.isFailure(response.decision())) {
                return ResponseBundle.createFailureBundle(response);
            } else {
                return new ResponseBundle(response);
            }
        } catch (Exception e) {
            try {
                // getResponseCode can itself throw when no response arrived; that is swallowed and
                // the error-type bundle below is returned.
                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
                    mLog.w("Received a 409 from FASTA");
                    // The 409 and 410 responses use the plain ResponseBundle constructor, not
                    // createFailureBundle.
                    return new ResponseBundle(TransactionResponse.createFastaTransactionFailureResponse());
                } else if (statusCode == HttpURLConnection.HTTP_GONE) {
                    mLog.e("Received a 410 from FASTA, REJECT and mark as complete in SaF.");
                    return new ResponseBundle(TransactionResponse.createFastaSafeguardResponse());
                } else {
                    mLog.e("HTTP Error: " + statusCode + " - " + e.getMessage());
                }
            } catch (Exception ex) {
                // Do nothing if this fails, as we did not get a response code
            }
            mLog.e("Failed to make request FreeWay Api request!", e);
            FreewayErrorType errorType;
            // Only UnknownHostException is told apart; every other exception, including parse
            // errors, is reported as TIMEOUT.
            if (e instanceof UnknownHostException) {
                errorType = FreewayErrorType.UNKNOWN_HOST;
            } else {
                errorType = FreewayErrorType.TIMEOUT;
            }
            return new ResponseBundle(errorType);
        }
    }

    /**
     * Builds a handler from the current offline config, SaF metadata, record counts and offline
     * amount, and asks the callback for an action. A callback that throws or returns null becomes
     * ABORT_ACTION. The message is read from the handler after the callback runs.
     */
    private FailureActionBundle generateFailureAction(final RequestBundle requestBundle,
                                                      final FreewayErrorCallbacks errorCallback,
                                                      final FreewayErrorType failureType) {
        FailureActionHandler failureActionHandler =
                new FailureActionHandlerImpl(requestBundle,
                        mStoreAndForward.getOfflineConfig(),
                        mStoreAndForward.getSafMetadata(),
                        mLog,
                        mStoreAndForward.getSafRecordCounts(),
                        mStoreAndForward.getOfflineTransactionAmount()
                );
        FailureAction failureAction = null;
        try {
            failureAction = errorCallback.requiresAction(failureType, failureActionHandler);
        } catch (Exception e) {
            mLog.e("Error on FreewayErrorCallbacks.requiresAction(): " + e.getMessage(), e);
        }
        if (failureAction == null) {
            mLog.e("No valid failure action set - defaulting to ABORT_ACTION!");
            failureAction = FailureAction.ABORT_ACTION;
        }
        return new FailureActionBundle(failureAction, failureActionHandler.getOfflineMessage());
    }

    /**
     * Stamps the hook's call id onto the response so callers can match it with the hook record;
     * nothing happens without a hook or call id.
     */
    private void afterResponseHook(final String callId, TransactionResponse response) {
        if (mHook != null && callId != null) {
            mHook.afterResponse(callId, response);
            if (response != null) {
                response.setApiHookGeneratedId(callId);
            }
        }
    }

    @Override
    public void finalizeTransaction(final RequestBundle requestBundle, final TransactionResponse response) throws Exception {

        // Only responses carrying SaF data are stored for later execution; others are left as they
        // are.
        if (mStoreAndForward != null && response != null && response.safData != null) {
            mStoreAndForward.storeForExecution(requestBundle, response);
        }
    }

    /**
     * Voids a transaction that did not finish. Nothing is attempted unless ReversalUtils says a
     * void reversal is needed. SaF request ids are reversed through SaF, and other ids get an
     * online void request. If the online path fails with an exception it returns null, which falls
     * through to none(true).
     */
    @Override
    public VoidRequestHelperResponse voidIncompleteTransaction(final RequestBundle requestBundle,
                                                               final TransactionResponse transactionResponse,
                                                               final boolean requiresAuthReversal,
                                                               final VoidServiceReason voidServiceReason,
                                                               final String bluetoothHeaderData) {
        boolean requiresVoidReversal = ReversalUtils.requiresVoidReversal(requestBundle.getRequest(), transactionResponse);
        if (requiresVoidReversal) {
            if (OfflineUtils.isSafRequestId(transactionResponse.requestId())) {
                return voidIncompleteSafRequest(requestBundle, transactionResponse);
            } else {
                VoidRequestHelperResponse response = voidIncompleteNonSafRequest(requestBundle, transactionResponse, requiresAuthReversal, voidServiceReason, bluetoothHeaderData);
                if (response != null) {
                    return response;
                }
            }
        }
        return VoidRequestHelperResponse.none(requiresVoidReversal);
    }

    private VoidRequestHelperResponse voidIncompleteSafRequest(final RequestBundle requestBundle,
                                                               final TransactionResponse transactionResponse) {
        // Acts only when the SaF data asks for a reversal on failure. An online reversal gives
        // ONLINE; if that throws, storing the reversal gives OFFLINE; if both fail, none(true).
        if (transactionResponse.safData != null && transactionResponse.safData.requiresReversalOnFailure()) {
            try {
                makeReversalRequest(requestBundle);
                return VoidRequestHelperResponse.reversal(VoidResponseType.ONLINE);
            } catch (Exception e) {
                try {
                    mStoreAndForward.storeReversalForExecution(requestBundle);
                    return VoidRequestHelperResponse.reversal(VoidResponseType.OFFLINE);
                } catch (Exception ex) {
                    getLogger().e("Failed to SAF failed reversal!", ex);
                    return VoidRequestHelperResponse.none(true);
                }
            }
        }
        return VoidRequestHelperResponse.none(false);
    }

    /**
     * Builds a void for the original request id with the given reason, copying config, URL and
     * network data and adding chip data only when it is non-empty. It then sends the void online.
     * A failure while an auth reversal is required is parked (Interac) or stored in SaF (others).
     * An exception returns null.
     */
    private VoidRequestHelperResponse voidIncompleteNonSafRequest(final RequestBundle requestBundle,
                                                                  final TransactionResponse transactionResponse,
                                                                  final boolean requiresAuthReversal,
                                                                  final VoidServiceReason voidServiceReason,
                                                                  final String bluetoothHeaderData) {

        final VoidRequestData voidRequestData = VoidRequestData.builder()
                .reason(voidServiceReason)
                .build();
        final VoidRequestBuilder voidRequestBuilder = new VoidRequestBuilder()
                .copyConfigAndUrlData(requestBundle.getRequest(), requestBundle.getUrl())
                .voidRequest(voidRequestData)
                .requestId(transactionResponse.requestId())
                .networkData(requestBundle.getRequest().networkData());
        if (bluetoothHeaderData != null && !bluetoothHeaderData.isEmpty()) {
            voidRequestBuilder.chipData(bluetoothHeaderData);
        }
        final TransactionRequest voidRequest = voidRequestBuilder.build();

        //We cannot assume that chip data is required, as not all requests will have sent chip data originally
        if (voidRequest.voidService().reason == VoidServiceReason.CHIP_DECLINED &&
                voidRequest.pos() == null) {
            getLogger().w("Missing chip tag data for chip decline!");
        }
        final RequestBundle voidRequestBundle = new RequestBundle(requestBundle.getUrl(),
                voidRequest,
                new PosSyncId(voidRequest.storeId(), voidRequest.terminalId()));
        try {
            ResponseBundle responseBundle = makeFreewayRequest(voidRequestBundle);
            TransactionResponse voidResponse = responseBundle.getResponse();
            // A null error type means the server answered, so the void response is returned as it
            // stands; only with an error type and a required auth reversal is the void kept for
            // later.
            if (responseBundle.getFreewayErrorType() != null && requiresAuthReversal) {
                if (InteracReversalHelper.isInteracRequest(requestBundle.getRequest())) {
                    getLogger().w("Failed to void previous transaction. Will re-attempt before next transaction.");
                    // The next makeRequest resends this bundle through hasPendingInteracVoid
                    // before any transaction is processed.
                    pendingInteracVoid = voidRequestBundle;
                    return VoidRequestHelperResponse.pending();
                } else {
                    if (voidResponse == null) {
                        // With no server response, an offline response is created so that SaF has
                        // something to store with the void.
                        voidResponse = mStoreAndForward.createOfflineResponse(voidRequestBundle, null, false);
                    }
                    mStoreAndForward.storeForExecution(voidRequestBundle, voidResponse);
                    getLogger().i("Failed to void previous transaction. Added to SaF for later replay.");
                    return VoidRequestHelperResponse.voided(voidResponse);
                }
            }
            // A missing response without a required auth reversal is reported as an offline
            // decline.
            if (voidResponse == null) {
                voidResponse = TransactionResponse.createOfflineDeclineResponse();
            }
            mLog.d(mScrubbingSerializer.serialize(voidResponse));
            return VoidRequestHelperResponse.voided(voidResponse);
        } catch (Exception e) {
            mLog.e("Encountered unknown failure while processing request. " + e.getMessage(), e);
        }
        return null;
    }


    /**
     * Returns the same bundle when the id is null. Otherwise it builds a new bundle with the new
     * order request id, keeping the URL, PosSyncId, attempt number and reversal flag.
     */
    private RequestBundle updateOrderRequestIdIfNotNull(RequestBundle requestBundle,
                                                        String updatedOrderRequestId) {
        if (updatedOrderRequestId != null) {
            TransactionRequest request = requestBundle.getRequest().toBuilder()
                    .orderRequestId(updatedOrderRequestId)
                    .build();
            requestBundle = new RequestBundle(requestBundle.getUrl(),
                    request,
                    requestBundle.getPosSyncId(),
                    requestBundle.getPosSyncAttemptNum(),
                    requestBundle.isReversal());
        }
        return requestBundle;
    }

    /**
     * Voids are settled first by handleSafVoid. For other follow-ons, a missing SaF record is
     * rejected with 3019 and a fresh offline request id. A record already replayed with a real id
     * is sent online under that id. Anything else is decided by populateBasedOnSaf.
     */
    private ResponseBundle voidIncompleteSafRequest(final RequestBundle requestBundle) throws Exception {

        ResponseBundle handleSafVoidResponseBundle = handleSafVoid(requestBundle);
        if (handleSafVoidResponseBundle != null) {
            return handleSafVoidResponseBundle;
        }

        if (requestBundle.getRequest().orderRequestId() != null) {
            mLog.i("Follow-on dealing with a SaF record that may NOT have been replayed: " + requestBundle.getRequest().orderRequestId());
            final BundledSafResponse bundledSafResponse = mStoreAndForward.getOfflineStore().messageInSaf(requestBundle.getRequest().orderRequestId());
            //If the Follow-on references a SaF transaction that does not exist, reject it
            if (bundledSafResponse.getSafErrorCode() == SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND) {
                mLog.i(String.format("Cannot follow-on a non-existent SaF orderRequestID: %s", requestBundle.getRequest().orderRequestId()));
                final TransactionResponse offlineFailResponse = TransactionResponse.builder()
                        .decision("REJECT")
                        .reasonCode(3019)
                        .requestId(OfflineUtils.createOfflineRequestId())
                        .build();
                return new ResponseBundle(offlineFailResponse);
            }
            //If the Follow-on references a SaF transaction that already has a real requestId, send it online with that id
            else if (shouldReplayThisRecord(bundledSafResponse)) {
                mLog.i(String.format("Updating follow-on from SaF orderRequestID: %s, to real orderRequestID: %s"
                        , requestBundle.getRequest().orderRequestId(), bundledSafResponse.getRealRequestId()));
                return makeFreewayRequest(updateOrderRequestIdIfNotNull(requestBundle, bundledSafResponse.getRealRequestId()));
            }
        }
        return populateBasedOnSaf(requestBundle);
    }

    /**
     * Returns null when the request is not a void, or when the store returns a code not listed in
     * the switch, so the caller carries on with follow-on handling. Otherwise the offline store's
     * prepareVoid code picks the response.
     */
    private ResponseBundle handleSafVoid(RequestBundle requestBundle) throws Exception {
        VoidRequestData voidRequestData = requestBundle.getRequest().voidService();
        if (voidRequestData != null) {
            final OfflineVoidResponse offlineVoidResponse = mStoreAndForward.getOfflineStore().prepareVoid(requestBundle.getRequest().orderRequestId());

            switch (offlineVoidResponse.getSafErrorCode()) {
                case SAF_ERROR_REQUEST_NOT_FOUND:
                    //The offline store doesn't have the record
                    mLog.i(
                            "Offline store does not have a transaction with this safRequestId. "
                                    + requestBundle.getRequest().orderRequestId());
                    final TransactionResponse offlineFailResponse =
                            TransactionResponse.builder()
                                    .decision("REJECT")
                                    .reasonCode(3019)
                                    .requestId(OfflineUtils.createOfflineRequestId())
                                    .build();
                    return new ResponseBundle(offlineFailResponse);
                case SAF_ERROR_REQUEST_NOT_VOIDABLE:
                    mLog.i("Offline store said this request can't be voided. " + requestBundle.getRequest().orderRequestId());
                    // A record the store will not void is rejected with reason code 246 and a new
                    // offline request id.
                    return new ResponseBundle(TransactionResponse.builder()
                            .decision("REJECT")
                            .reasonCode(246)
                            .requestId(OfflineUtils.createOfflineRequestId())
                            .build());
                case SAF_ERROR_REQUEST_VOIDED:
                    mLog.i("The request is voided. " + requestBundle.getRequest().orderRequestId());
                    LocalRequestId localRequestId = offlineVoidResponse.getLocalRequestId();

                    //If the ordRequestId has not already been mapped to a real requestId we need to make sure
                    //it is marked 'handled' within our SaF store
                    if (localRequestId == null || !localRequestId.getType().equals(RequestIdType.SAFRIT_REAL)) {
                        //If no orderRequestId has been paired to this record we need to make sure it is voided in SaF
                        //in the event the reversal fails.
                        RequestBundle syntheticReversalBundle = new RequestBundle(
                                requestBundle.getUrl(),
                                requestBundle.getRequest(),
                                offlineVoidResponse.getPosSyncId(),
                                requestBundle.getPosSyncAttemptNum() + 1,
                                true);

                        try {
                            makeReversalRequest(syntheticReversalBundle);
                        } catch (Exception ex) {
                            mStoreAndForward.storeReversalForExecution(syntheticReversalBundle);
                        }
                    }

                    // The void is answered locally as an offline-approved ACCEPT whose void data
                    // points at the previous request id.
                    final VoidResponseData voidResponseData = VoidResponseData.builder()
                            .reasonCode(OfflineUtils.OFFLINE_APPROVAL_CODE)
                            .prevRequestID(offlineVoidResponse.getPrevRequestId())
                            .build();

                    return new ResponseBundle(TransactionResponse.builder()
                            .decision("ACCEPT")
                            .reasonCode(OfflineUtils.OFFLINE_APPROVAL_CODE)
                            .voidResponseData(voidResponseData)
                            .requestId(OfflineUtils.createOfflineRequestId())
                            .build());

                case SAF_ERROR_REQUEST_PENDING:
                    mLog.i("Request to void is in offline store in pending status. Store the void to be replayed later. " + requestBundle.getRequest().orderRequestId());
                    // The original record has not been replayed yet, so the void is stored offline
                    // alongside the offline void response.
                    return new ResponseBundle(mStoreAndForward.createOfflineResponse(requestBundle, offlineVoidResponse, false));
                case NO_ERROR:
                case SAF_ERROR_UNKNOWN_ERROR: //An unknown error is still sent online
                    // Sends the void online, under the local id's request id when one exists; the
                    // offline void response is attached so that an APPROVE_OFFLINE answer later
                    // can pass it to createOfflineResponse.
                    final String newRequestId = offlineVoidResponse.getLocalRequestId() != null ? offlineVoidResponse.getLocalRequestId().getRequestId() : null;
                    final ResponseBundle freewayResponseBundle = makeFreewayRequest(updateOrderRequestIdIfNotNull(requestBundle, newRequestId));
                    freewayResponseBundle.setOfflineVoidResponse(offlineVoidResponse);
                    return freewayResponseBundle;
            }
        }
        return null;
    }

    /**
     * True only when the record has a real request id, no SaF error, and is no longer waiting in
     * SaF.
     */
    private boolean shouldReplayThisRecord(BundledSafResponse bundledSafResponse) {
        return bundledSafResponse.getRealRequestId() != null
                && bundledSafResponse.getSafErrorCode() == SafErrorCode.NO_ERROR
                && !bundledSafResponse.isMessageInSaf();
    }

    /**
     * When the offline rules say the request should be saved offline, it is stored and answered
     * locally; otherwise it is sent online with its SaF order request id unchanged.
     */
    private ResponseBundle populateBasedOnSaf(final RequestBundle requestBundle) throws Exception {
        if (OfflineUtils.shouldSaveOffline(requestBundle.getRequest(),
                mStoreAndForward.getOfflineConfig(),
                mStoreAndForward.getSafMetadata(),
                mStoreAndForward.getSafRecordCounts(),
                mStoreAndForward.getOfflineTransactionAmount(),
                mLog).shouldSaveOffline()) {
            mLog.i("Follow-on dealing with a SaF record");
            return new ResponseBundle(mStoreAndForward.createOfflineResponse(requestBundle, null, false));
        }
        mLog.i("Attempting to replay online");
        return makeFreewayRequest(requestBundle);
    }

    /**
     * Writes the body, reads and deserializes the reply, and always disconnects. For an error
     * status, getInputStream throws an IOException, which passes through here to the caller's
     * catch block.
     */
    private <T> T getResponse(final HttpURLConnection connection, final byte[] request, final Class<T> responseClass) throws Exception {
        OutputStream os;
        try {
            os = new BufferedOutputStream(connection.getOutputStream());
            os.write(request);
            os.close();
            String response = readStream(connection.getInputStream());
            return mSoapSerializer.deserializeSoap(responseClass, response);
        } finally {
            connection.disconnect();
        }
    }

    private String readStream(final InputStream inputStream) throws IOException {
        // try-with-resources closes the stream after it has been read fully into a String.
        try (InputStream in = new BufferedInputStream(inputStream)) {
            return IoUtil.toString(in);
        }
    }

    /**
     * Example: decision "accept" with reason 100 returns true, because the match ignores case;
     * "ACCEPT" with reason 3022, or a null reason, returns false.
     */
    private boolean requiresAcknowledgeCall(TransactionResponse response) {
        boolean isAccept =
                response.decision() != null && response.decision().equalsIgnoreCase("ACCEPT");
        boolean isCompleted = response.reasonCode() != null && response.reasonCode().equals(100);

        return isAccept && isCompleted;
    }

    private void scrubPinData(final RequestBundle requestBundle) {

        // Masks the raw PIN KSN and PIN block in place on the card object; EBT cash and food cards
        // keep theirs.
        CardData cardData = requestBundle.getRequest().card();
        if (cardData != null) {
            if (cardData.cardType() == CardType.EBT_CASH || cardData.cardType() == CardType.EBT_FOOD) {
                // PIN data of EBT cards is left unmasked
                return;
            }

            if (cardData.pinKsn() != null) {
                cardData.pinKsn().replaceRawWithMasked();
            }
            if (cardData.pinBlock() != null) {
                cardData.pinBlock().replaceRawWithMasked();
            }
        }
    }

    /**
     * A reversal logs only an ABORT line. Otherwise the id kind is labelled, then the first
     * matching service: auth with capture is SALE, auth alone AUTH, then CAPTURE, REFUND or VOID
     * with the order request id. A request with none of these gets no type line.
     */
    private void logRequest(final RequestBundle requestBundle) {
        StringBuilder message = new StringBuilder("Starting request for PosSyncID: " + requestBundle.getPosSyncId()).append('\n');
        if (requestBundle.isReversal()) {
            message.append("ABORT\n");
            mLog.i(message.toString());
            return;
        }
        if (requestBundle.getRequest().orderRequestId() != null) {
            message.append(
                    OfflineUtils.isSafRequestId(requestBundle.getRequest().orderRequestId()) ? "SaF RequestID\n" : "Online RequestID\n");
        }
        if (requestBundle.getRequest().ccAuthService() != null) {
            message.append(requestBundle.getRequest().ccCaptureService() != null ? "SALE\n" : "AUTH\n");
        } else if (requestBundle.getRequest().ccCaptureService() != null) {
            message.append("CAPTURE: ").append(requestBundle.getRequest().orderRequestId()).append('\n');
        } else if (requestBundle.getRequest().ccCreditService() != null) {
            message.append("REFUND: ").append(requestBundle.getRequest().orderRequestId()).append('\n');
        } else if (requestBundle.getRequest().voidService() != null) {
            message.append("VOID: ").append(requestBundle.getRequest().orderRequestId()).append('\n');
        }
        mLog.i(message.toString());
    }

    private void logCardStorRequest(final CardStorRequest cardStorRequest) {
        mLog.i("Starting CardStor request to: " + cardStorRequest.operation());
    }
}
