/*
 * Holds the result of an offline void as five immutable references: an error code, the local
 * request id, the type and value of the previous request id, and the sync id. The nested builder
 * gathers them one field at a time, and build passes them to the public constructor. Any field
 * never set reaches the response as null.
 */
package com.valrefen.network.freeway.saf;

import com.valrefen.network.freeway.PosSyncId;

public final class OfflineVoidResponse {
    private final SafErrorCode safErrorCode;
    private final LocalRequestId localRequestId;
    private final RequestIdType prevRequestIdType;
    private final String prevRequestId;
    private final PosSyncId posSyncId;

    public OfflineVoidResponse(SafErrorCode safErrorCode, LocalRequestId localRequestId, RequestIdType prevRequestIdType, String prevRequestId, PosSyncId posSyncId) {
        this.safErrorCode = safErrorCode;
        this.localRequestId = localRequestId;
        this.prevRequestIdType = prevRequestIdType;
        this.prevRequestId = prevRequestId;
        this.posSyncId = posSyncId;
    }

    public SafErrorCode getSafErrorCode() {
        return this.safErrorCode;
    }

    public LocalRequestId getLocalRequestId() {
        return this.localRequestId;
    }

    public PosSyncId getPosSyncId() {
        return this.posSyncId;
    }

    public RequestIdType getPrevRequestIdType() {
        return this.prevRequestIdType;
    }

    public String getPrevRequestId() {
        return this.prevRequestId;
    }

    @Override
    public String toString() {
        return "OfflineVoidResponse{" +
                "safErrorCode= " + this.safErrorCode +
                ", localRequestId= " + this.localRequestId +
                ", prevRequestIdType= " + (this.prevRequestIdType != null ? this.prevRequestIdType.name() : " ") +
                ", prevRequestId= " + this.prevRequestId +
                ", posSyncId= " + this.posSyncId +'}';
    }

    /**
     * Build reads the builder's current fields on each call. Setter calls after a build change
     * later builds, but not responses already made.
     */
    public static final class OfflineVoidResponseBuilder{
        private SafErrorCode safErrorCode;
        private LocalRequestId localRequestId;
        private RequestIdType prevRequestIdType;
        private String prevRequestId;
        private PosSyncId posSyncId;

        public OfflineVoidResponseBuilder() {}

        public OfflineVoidResponseBuilder safErrorCode(SafErrorCode safErrorCode){
            this.safErrorCode = safErrorCode;
            return this;
        }

        public OfflineVoidResponseBuilder localRequestId(LocalRequestId localRequestId){
            this.localRequestId = localRequestId;
            return this;
        }

        public OfflineVoidResponseBuilder posSyncId(PosSyncId posSyncId){
            this.posSyncId = posSyncId;
            return this;
        }

        /**
         * This setter and setPrevRequestId return nothing, unlike the fluent ones above. They must
         * be called as separate statements rather than inside the chain.
         */
        public void setPrevRequestIdType(RequestIdType prevRequestIdType) {
            this.prevRequestIdType = prevRequestIdType;
        }

        public void setPrevRequestId(String prevRequestId) {
            this.prevRequestId = prevRequestId;
        }

        /**
         * Argument order matches the constructor: error code, local id, previous id type, previous
         * id, sync id.
         */
        public OfflineVoidResponse build(){
            return new OfflineVoidResponse(safErrorCode, localRequestId,
                    prevRequestIdType, prevRequestId, posSyncId);
        }
    }
}
