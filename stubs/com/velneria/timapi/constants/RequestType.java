// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi.constants;

public enum RequestType {
    CONNECT, DISCONNECT, LOGIN, LOGOUT, ACTIVATE, DEACTIVATE, BALANCE, TRANSACTION, COMMIT
}
