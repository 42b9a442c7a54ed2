/*
 * Holds one stored request as a flat record: numeric and string ids, target url, sync id and
 * attempt number, raw request and response bytes with their format numbers, status enums, a parent
 * link, counters, timestamps, a money value and a chain position. The record has no setters, so
 * values go in through the nested Builder. toBuilder copies every field back into a Builder, so a
 * modified copy can be built. toString turns both payloads into text and masks request-payload
 * matches of the LoggingUtil patterns.
 */
package com.valrefen.network.freeway.saf;

import com.valrefen.network.freeway.LoggingUtil;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class SafRequestRecord {
    /**
     * Numeric key, kept apart from the string safRequestid. It is zero when the builder never set
     * it.
     */
    private long id;

    private String safRequestid;
    /**
     * This default only matters for a record made with the implicit constructor. Build always
     * overwrites it with the Builder's value, which has the same default unless requestType(null)
     * was called.
     */
    private RequestType requestType = RequestType.SAFRT_FREEWAY;
    private String url;
    private String posSyncId;
    private int posSyncAttemptNum;
    private NoVoidCode noVoidCode;
    /**
     * Format number paired with requestData. The bytes themselves are stored as given, with no
     * copy.
     */
    private int requestDataFormat;
    private byte[] requestData;
    private SafCompletionStatus completionStatus;
    private SafLockStatus lockStatus;
    private SafResponseStatus responseStatus;
    private RequestIdType parentRequestIdType;
    private String parentRequestId;
    private int rejectCount;
    private int poisonCount;
    /**
     * Null when never set, unlike a default SqlUtcDateString, which would hold the epoch text.
     */
    private SqlUtcDateString retryAfter;
    private int eventCounter;
    private SqlUtcDateString ackDate;
    private SqlUtcDateString createDate;
    private SqlUtcDateString updateDate;
    private SqlUtcDateString replayDate;
    private int responseDataFormat;
    private byte[] responseData;
    private String realRequestId;

    /**
     * Like the other primitives below, isReversal takes its Java default (false or zero) when the
     * builder never sets it. monetaryValue and monetaryValueGroup stay null.
     */
    private boolean isReversal;
    private BigDecimal monetaryValue;
    private MonetaryValueGroup monetaryValueGroup;

    /**
     * Both chain fields are plain ints, so an unset chain reads as group 0 at depth 0.
     */
    private int chainGroupId;
    private int chainDepth;

    public long getId() {
        return id;
    }

    public String getSafRequestid() {
        return safRequestid;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getUrl() {
        return url;
    }

    public String getPosSyncId() {
        return posSyncId;
    }

    public int getPosSyncAttemptNum() {
        return posSyncAttemptNum;
    }

    public NoVoidCode getNoVoidCode() {
        return noVoidCode;
    }

    public int getRequestDataFormat() {
        return requestDataFormat;
    }

    /**
     * Returns the stored array itself, so a caller writing into it changes this record and any
     * record that shares the array.
     */
    public byte[] getRequestData() {
        return requestData;
    }

    public SafCompletionStatus getCompletionStatus() {
        return completionStatus;
    }

    public SafLockStatus getLockStatus() {
        return lockStatus;
    }

    public SafResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public RequestIdType getParentRequestIdType() {
        return parentRequestIdType;
    }

    public String getParentRequestId() {
        return parentRequestId;
    }

    public int getRejectCount() {
        return rejectCount;
    }

    public int getPoisonCount() {
        return poisonCount;
    }

    public SqlUtcDateString getRetryAfter() {
        return retryAfter;
    }

    public int getEventCounter() {
        return eventCounter;
    }

    public SqlUtcDateString getAckDate() {
        return ackDate;
    }

    public SqlUtcDateString getCreateDate() {
        return createDate;
    }

    public SqlUtcDateString getUpdateDate() {
        return updateDate;
    }

    public SqlUtcDateString getReplayDate() {
        return replayDate;
    }

    public int getResponseDataFormat() {
        return responseDataFormat;
    }

    /**
     * Same sharing as getRequestData: the array is neither copied in nor out.
     */
    public byte[] getResponseData() {
        return responseData;
    }

    public String getRealRequestId() {
        return realRequestId;
    }

    public boolean isReversal() {
        return isReversal;
    }

    public BigDecimal getMonetaryValue() {
        return monetaryValue;
    }

    public MonetaryValueGroup getMonetaryValueGroup() {
        return monetaryValueGroup;
    }

    public int getChainGroupId() {
        return chainGroupId;
    }

    public int getChainDepth() {
        return chainDepth;
    }

    /**
     * Copies all thirty fields into a fresh Builder. Building from it without changes gives a
     * record with the same field values, and record.toBuilder().lockStatus(x).build() changes one
     * field only. Byte arrays, dates and the BigDecimal are passed by reference, so the original
     * and the copy share them.
     */
    public Builder toBuilder() {
        Builder builder = new Builder()
                .id(id)
                .safRequestid(safRequestid)
                .requestType(requestType)
                .noVoidCode(noVoidCode)
                .url(url)
                .posSyncId(posSyncId)
                .posSyncAttemptNum(posSyncAttemptNum)
                .requestDataFormat(requestDataFormat)
                .requestData(requestData)
                .completionStatus(completionStatus)
                .lockStatus(lockStatus)
                .responseStatus(responseStatus)
                .parentRequestIdType(parentRequestIdType)
                .parentRequestId(parentRequestId)
                .rejectCount(rejectCount)
                .poisonCount(poisonCount)
                .retryAfter(retryAfter)
                .eventCounter(eventCounter)
                .ackDate(ackDate)
                .createDate(createDate)
                .updateDate(updateDate)
                .replayDate(replayDate)
                .responseDataFormat(responseDataFormat)
                .responseData(responseData)
                .realRequestId(realRequestId)
                .isReversal(isReversal)
                .monetaryValue(monetaryValue)
                .monetaryValueGroup(monetaryValueGroup)
                .chainGroupId(chainGroupId)
                .chainDepth(chainDepth);

        return builder;
    }

    @Override
    public String toString() {
        // A null payload prints as empty text instead of the word null. This also lets the masking
        // loop below run on a non-null string.
        String requestDataStr = "";
        if (requestData != null) {
            // Uses the platform default charset, so bytes that are not text in that charset may
            // print garbled.
            requestDataStr = new String(requestData);
        }
        String responseDataStr = "";
        if (responseData != null) {
            responseDataStr = new String(responseData);
        }
        // mask sensitive values in the request payload
        for (Pattern sensitiveRegex : LoggingUtil.SENSITIVE_LOGGING_REGEX) {
            // The replacement refers to $1 and $3, so each pattern must define at least three
            // capture groups. The whole match becomes group 1, then ten asterisks, then group 3.
            // For example, a match label "1234" with groups label ", 1234 and " prints as label
            // "**********". Patterns run in list order, each on the previous result.
            requestDataStr = sensitiveRegex.matcher(requestDataStr).replaceAll("$1**********$3");
        }

        // Format numbers, counters and ids are appended raw. Null references print as null, and
        // the enums print through their own toString.
        return "SafRequestRecord{" +
                "id=" + id +
                ", safRequestid='" + safRequestid + '\'' +
                ", requestType=" + requestType +
                ", noVoidCode=" + noVoidCode +
                ", url='" + url + '\'' +
                ", posSyncId='" + posSyncId + '\'' +
                ", posSyncAttemptNum=" + posSyncAttemptNum +
                ", requestDataFormat=" + requestDataFormat +
                ", requestData=" + requestDataStr +
                ", completionStatus=" + completionStatus +
                ", lockStatus=" + lockStatus +
                ", responseStatus=" + responseStatus +
                ", parentRequestIdType=" + parentRequestIdType +
                ", parentRequestId='" + parentRequestId + '\'' +
                ", rejectCount=" + rejectCount +
                ", poisonCount=" + poisonCount +
                ", retryAfter=" + retryAfter +
                ", eventCounter=" + eventCounter +
                ", ackDate=" + ackDate +
                ", createDate=" + createDate +
                ", updateDate=" + updateDate +
                ", replayDate=" + replayDate +
                ", responseDataFormat=" + responseDataFormat +
                ", responseData=" + responseDataStr +
                ", realRequestId='" + realRequestId + '\'' +
                ", isReversal=" + isReversal +
                ", monetaryValue=" + monetaryValue +
                ", monetaryValueGroup=" + monetaryValueGroup +
                ", chainGroupId=" + chainGroupId +
                ", chainDepth=" + chainDepth +
                '}';
    }

    /**
     * Mirrors every record field with the same defaults, including requestType. Each setter stores
     * its argument and returns this, so calls can be chained in any order. Nothing is checked, so
     * nulls and any int values pass straight through to build.
     */
    public static final class Builder {

        private long id;
        private String safRequestid;
        /**
         * Same default as the record, so requestType need not be set. Calling requestType(null)
         * does clear it.
         */
        private RequestType requestType = RequestType.SAFRT_FREEWAY;
        private String url;
        private String posSyncId;
        private int posSyncAttemptNum;
        private NoVoidCode noVoidCode;
        private int requestDataFormat;
        private byte[] requestData;
        private SafCompletionStatus completionStatus;
        private SafLockStatus lockStatus;
        private SafResponseStatus responseStatus;
        private RequestIdType parentRequestIdType;
        private String parentRequestId;
        private int rejectCount;
        private int poisonCount;
        private SqlUtcDateString retryAfter;
        private int eventCounter;
        private SqlUtcDateString ackDate;
        private SqlUtcDateString createDate;
        private SqlUtcDateString updateDate;
        private SqlUtcDateString replayDate;
        private int responseDataFormat;
        private byte[] responseData;
        private String realRequestId;

        private boolean isReversal;
        private BigDecimal monetaryValue;
        private MonetaryValueGroup monetaryValueGroup;

        private int chainGroupId;
        private int chainDepth;

        public Builder() {
        }

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder safRequestid(String safRequestid) {
            this.safRequestid = safRequestid;
            return this;
        }

        public Builder requestType(RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder posSyncId(String posSyncId) {
            this.posSyncId = posSyncId;
            return this;
        }

        public Builder posSyncAttemptNum(int posSyncAttemptNum) {
            this.posSyncAttemptNum = posSyncAttemptNum;
            return this;
        }

        public Builder noVoidCode(NoVoidCode noVoidCode) {
            this.noVoidCode = noVoidCode;
            return this;
        }

        public Builder requestDataFormat(int requestDataFormat) {
            this.requestDataFormat = requestDataFormat;
            return this;
        }

        /**
         * Keeps the caller's array reference, and build hands that same reference to the record.
         */
        public Builder requestData(byte[] requestData) {
            this.requestData = requestData;
            return this;
        }

        public Builder completionStatus(SafCompletionStatus completionStatus) {
            this.completionStatus = completionStatus;
            return this;
        }

        public Builder lockStatus(SafLockStatus lockStatus) {
            this.lockStatus = lockStatus;
            return this;
        }

        public Builder responseStatus(SafResponseStatus responseStatus) {
            this.responseStatus = responseStatus;
            return this;
        }

        public Builder parentRequestIdType(RequestIdType parentRequestIdType) {
            this.parentRequestIdType = parentRequestIdType;
            return this;
        }

        public Builder parentRequestId(String parentRequestId) {
            this.parentRequestId = parentRequestId;
            return this;
        }

        public Builder rejectCount(int rejectCount) {
            this.rejectCount = rejectCount;
            return this;
        }

        public Builder poisonCount(int poisonCount) {
            this.poisonCount = poisonCount;
            return this;
        }

        public Builder retryAfter(SqlUtcDateString retryAfter) {
            this.retryAfter = retryAfter;
            return this;
        }

        public Builder eventCounter(int eventCounter) {
            this.eventCounter = eventCounter;
            return this;
        }

        public Builder ackDate(SqlUtcDateString ackDate) {
            this.ackDate = ackDate;
            return this;
        }

        public Builder createDate(SqlUtcDateString createDate) {
            this.createDate = createDate;
            return this;
        }

        public Builder updateDate(SqlUtcDateString updateDate) {
            this.updateDate = updateDate;
            return this;
        }

        public Builder replayDate(SqlUtcDateString replayDate) {
            this.replayDate = replayDate;
            return this;
        }

        public Builder responseDataFormat(int responseDataFormat) {
            this.responseDataFormat = responseDataFormat;
            return this;
        }

        /**
         * Like requestData, the response array is stored without copying.
         */
        public Builder responseData(byte[] responseData) {
            this.responseData = responseData;
            return this;
        }

        public Builder realRequestId(String realRequestId) {
            this.realRequestId = realRequestId;
            return this;
        }

        public Builder isReversal(boolean isReversal) {
            this.isReversal = isReversal;
            return this;
        }
        public Builder monetaryValue(BigDecimal monetaryValue) {
            this.monetaryValue = monetaryValue;
            return this;
        }
        public Builder monetaryValueGroup(MonetaryValueGroup monetaryValueGroup) {
            this.monetaryValueGroup = monetaryValueGroup;
            return this;
        }

        public Builder chainGroupId(int chainGroupId) {
            this.chainGroupId = chainGroupId;
            return this;
        }
        public Builder chainDepth(int chainDepth) {
            this.chainDepth = chainDepth;
            return this;
        }

        /**
         * Assigns all thirty fields one at a time, in no fixed order. A field added to the record
         * must also be added here and in toBuilder, or it silently stays at its default. Each call
         * returns a new record, but records built from one builder share its byte arrays and other
         * objects.
         */
        public SafRequestRecord build() {
            // The implicit no-argument constructor is reachable here, and the private fields are
            // writable, because Builder is nested in the class.
            SafRequestRecord record = new SafRequestRecord();
            record.lockStatus = this.lockStatus;
            record.updateDate = this.updateDate;
            record.requestDataFormat = this.requestDataFormat;
            record.requestData = this.requestData;
            record.parentRequestIdType = this.parentRequestIdType;
            record.rejectCount = this.rejectCount;
            record.poisonCount = this.poisonCount;
            record.parentRequestId = this.parentRequestId;
            record.realRequestId = this.realRequestId;
            record.safRequestid = this.safRequestid;
            record.responseDataFormat = this.responseDataFormat;
            record.responseData = this.responseData;
            record.responseStatus = this.responseStatus;
            record.eventCounter = this.eventCounter;
            record.id = this.id;
            record.retryAfter = this.retryAfter;
            record.noVoidCode = this.noVoidCode;
            record.ackDate= this.ackDate;
            record.createDate= this.createDate;
            record.replayDate = this.replayDate;
            record.requestType = this.requestType;
            record.completionStatus = this.completionStatus;
            record.posSyncId = this.posSyncId;
            record.posSyncAttemptNum = this.posSyncAttemptNum;
            record.url = this.url;
            record.isReversal = this.isReversal;
            record.monetaryValue = this.monetaryValue;
            record.monetaryValueGroup = this.monetaryValueGroup;

            record.chainGroupId = this.chainGroupId;
            record.chainDepth = this.chainDepth;
            return record;
        }
    }
}
