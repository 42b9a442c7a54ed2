/*
 * Carries an outcome as an optional error code, a text and a save-offline flag. The constructor is
 * private, so instances come only from the static factories. Only the shared success instance sets
 * the flag; every error sets it false.
 */
package com.valrefen.network.freeway.saf;

public final class OfflineMessage {
    /**
     * One instance serves every successMessage call, which works because all its fields are final.
     */
    private static final OfflineMessage SUCCESS_MESSAGE = new OfflineMessage(null, "Approved", true);

    private final Integer errorCode;
    private final String message;
    private final boolean shouldSaveOffline;

    public static OfflineMessage successMessage(){
        return SUCCESS_MESSAGE;
    }

    public static OfflineMessage errorMessage(String message){
        // Callers without a code of their own get the fixed code 3022.
        return new OfflineMessage(3022, message, false);
    }

    public static OfflineMessage errorMessage(Integer errorCode, String message){
        return new OfflineMessage(errorCode, message, false);
    }

    private OfflineMessage(Integer errorCode, String message, boolean shouldSaveOffline) {
        this.errorCode = errorCode;
        this.message = message;
        this.shouldSaveOffline = shouldSaveOffline;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean shouldSaveOffline(){
        return shouldSaveOffline;
    }

    @Override
    public String toString() {
        return "OfflineMessage{" +
                "shouldSaveOffline=" + shouldSaveOffline +
                ", errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
