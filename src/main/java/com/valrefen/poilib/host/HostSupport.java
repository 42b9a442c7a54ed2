/*
 * Hooks that a transaction flow calls around an Interac host exchange: before a key exchange or an
 * authorization, after a good or bad host response, after keys load, and before MAC calculation.
 * It also supplies the sequence number, the MAC calculator, a key-change check and the MAC
 * terminal id.
 */
package com.valrefen.poilib.host;

import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;

/**
 * The host-specific steps of an Interac transaction and its key exchange.
 */
public interface HostSupport {
    boolean isFollowupRequired(InteracData data);

    void beforeKeyExchange(InteracData data);

    void beforeAuthorize(InteracData data);

    HostSupportAction afterBadAuthResponse(InteracData data, HostResponseData responseData);

    HostSupportAction afterAuthorize(InteracData data, HostResponseData responseData);

    void afterKeyLoad(InteracData data, HostResponseData responseData, boolean keyExchange);

    String interacSequenceNumber();

    MacCalculator getMacCalculator();

    boolean areKeysChanged(HostResponseData responseData);

    String getMacTerminalId();

    void onBeforeMacCalculation(InteracData data);
}
