package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addCardDetailsListener; called with the event's Parameters.
 */
public interface ICardDetailsListener {
    void onCardDetails(Parameters parameters);
}
