// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import com.velneria.timapi.constants.ResultCode;

public class TimException extends Exception {
    private final ResultCode resultCode;

    public TimException(ResultCode resultCode) {
        super(ErrorMessages.getErrorMessage(resultCode, "default"));
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() { return resultCode; }
    public String getErrorMessage() { return getMessage(); }
}
