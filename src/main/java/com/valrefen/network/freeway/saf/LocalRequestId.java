/*
 * Pairs a request id with its RequestIdType. The constructor is private, so values come only from
 * LocalRequestIdBuilder and cannot change after build.
 */
package com.valrefen.network.freeway.saf;

/**
 * The request id a stored record refers to and what kind of id it is.
 */
public final class LocalRequestId {
    private final RequestIdType type;
    private final String requestId;

    private LocalRequestId(RequestIdType type, String requestId) {
        this.type = type;
        this.requestId = requestId;
    }

    public RequestIdType getType() {
        return type;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Neither equals nor hashCode is overridden, so two ids with the same fields compare by
     * identity only.
     */
    @Override
    public String toString() {
        return "LocalRequestId{type=" + type + ", requestId='" + requestId + "'}";
    }

    public static class LocalRequestIdBuilder {
        /**
         * Without a call to type, a built id has type SAFRIT_NONE; requestId has no default and
         * may stay null.
         */
        private RequestIdType type = RequestIdType.SAFRIT_NONE;
        private String requestId;

        public LocalRequestIdBuilder type(RequestIdType type) {
            this.type = type;
            return this;
        }

        public LocalRequestIdBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public LocalRequestId build() {
            return new LocalRequestId(type, requestId);
        }
    }
}
