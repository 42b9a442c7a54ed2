/*
 * Mutable carrier for the outcome of one replay attempt: response status, raw response bytes with
 * their format number, the real request id, a retry time, a reversal flag and a sync id. Callers
 * fill it through setters after the no-argument constructor, or use NoResponse for the no-response
 * case.
 */
package com.valrefen.network.freeway.saf;

import com.valrefen.network.freeway.PosSyncId;

public class SafReplayResultData {
    /**
     * Built with the no-argument SqlUtcDateString, so it holds the default text 1970-01-01
     * 00:00:00, which is earlier than any present time.
     */
    public static SqlUtcDateString RETRY_IMMEDIATELY = new SqlUtcDateString();

    /**
     * Sets only the status and the retry time. Every other field keeps its Java default of null,
     * zero or false.
     */
    public static SafReplayResultData NoResponse(SqlUtcDateString retryAfter){
        SafReplayResultData data = new SafReplayResultData();
        data.responseStatus = SafResponseStatus.SAFRS_NO_RESPONSE;
        data.retryAfter = retryAfter;
        return data;
    }

    private SafResponseStatus responseStatus;
    private int responseDataFormat;
    private byte[] responseData;
    private String realRequestId;
    private SqlUtcDateString retryAfter;
    private boolean isReversal;
    private PosSyncId posSyncId;
    private boolean replaySkipped;

    public SafReplayResultData(){
    }

    public SafResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(SafResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public int getResponseDataFormat() {
        return responseDataFormat;
    }

    public void setResponseDataFormat(int responseDataFormat) {
        this.responseDataFormat = responseDataFormat;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    /**
     * Stores the array reference itself, so later writes to the caller's array show through
     * getResponseData.
     */
    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    public String getRealRequestId() {
        return realRequestId;
    }

    public void setRealRequestId(String realRequestId) {
        this.realRequestId = realRequestId;
    }

    public SqlUtcDateString getRetryAfter() {
        return retryAfter;
    }

    public void setRetryAfter(SqlUtcDateString retryAfter) {
        this.retryAfter = retryAfter;
    }

    public boolean isReversal() {
        return isReversal;
    }

    public void setIsReversal(boolean reversal) {
        isReversal = reversal;
    }

    public PosSyncId getPosSyncId() {
        return posSyncId;
    }

    public void setPosSyncId(PosSyncId posSyncId) {
        this.posSyncId = posSyncId;
    }

}
