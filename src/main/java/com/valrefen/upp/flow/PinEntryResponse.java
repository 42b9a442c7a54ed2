/*
 * Holds a PIN entry result in final fields: an error code, with ERROR_CODE_SUCCESS set to 0, a
 * message and the PIN data.
 */
package com.valrefen.upp.flow;

import com.valrefen.upp.card.UppPinData;

public class PinEntryResponse {
    public static final int ERROR_CODE_SUCCESS = 0;
    public final int errorCode;
    public final String message;
    public final UppPinData pinData;

    PinEntryResponse(int errorCode, String message, UppPinData pinData) {
        this.errorCode = errorCode;
        this.message = message;
        this.pinData = pinData;
    }
}
