package com.valrefen.poilib;

/**
 * A failure in the POI library or a device driver, with one of the numeric ErrorCodes.
 */
public class PoiLibFailureException extends Exception {

    private final int errorCode;

    public PoiLibFailureException(final String message) {
        this(message, ErrorCodes.UNKNOWN_ERROR);
    }

    public PoiLibFailureException(final String message, final int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public PoiLibFailureException(final String message, final Throwable cause) {
        this(message, ErrorCodes.UNKNOWN_ERROR, cause);
    }

    public PoiLibFailureException(final String message, final int errorCode, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
