// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import com.velneria.timapi.constants.RequestType;

public class TimEvent {
    private final RequestType requestType;
    private final TimException exception;

    TimEvent(RequestType requestType, TimException exception) {
        this.requestType = requestType;
        this.exception = exception;
    }

    public RequestType getRequestType() { return requestType; }
    public TimException getException() { return exception; }
}
