package com.tellalix;

/**
 * The operation the gateway opened for a request: its GUID and the token the request carries.
 */
class OperationResponse {
    private final String operationGUID;
    private final String operationToken;

    OperationResponse(String operationGUID, String operationToken) {
        this.operationGUID = operationGUID;
        this.operationToken = operationToken;
    }

    String getOperationGUID() {
        return operationGUID;
    }

    String getOperationToken() {
        return operationToken;
    }
}
