// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi.constants;

public enum ConnectionStatus {
    DISCONNECTED, CONNECTED, LOGGED_IN
}
