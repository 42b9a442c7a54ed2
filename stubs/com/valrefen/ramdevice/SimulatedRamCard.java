// Stand-in for a RAM payment device (no device here): a card presented to SimulatedRamDevice.
package com.valrefen.ramdevice;

/** A card swiped, inserted into or tapped on a SimulatedRamDevice. */
public class SimulatedRamCard {
    public enum Interface { SWIPE, CONTACT, CONTACTLESS }

    final Interface cardInterface;
    final String pan;
    final String expiry;
    final String serviceCode;
    final String cardholderName;
    final String aid;
    boolean declinesOffline;
    boolean declinesOnline;

    /**
     * @param expiry YYMM
     * @param aid the EMV application on the chip (null for a swipe)
     */
    public SimulatedRamCard(Interface cardInterface, String pan, String expiry, String serviceCode,
                            String cardholderName, String aid) {
        this.cardInterface = cardInterface;
        this.pan = pan;
        this.expiry = expiry;
        this.serviceCode = serviceCode;
        this.cardholderName = cardholderName;
        this.aid = aid;
    }

    /** The chip declines at its first GENERATE AC (AAC) instead of asking to go online. */
    public SimulatedRamCard declinesOffline() {
        declinesOffline = true;
        return this;
    }

    /** The chip declines at its second GENERATE AC (AAC) whatever the issuer answered. */
    public SimulatedRamCard declinesOnline() {
        declinesOnline = true;
        return this;
    }

    String track1() {
        return "B" + pan + "^" + cardholderName + "^" + expiry + serviceCode + "00000";
    }

    String track2() {
        return pan + "=" + expiry + serviceCode + "00000";
    }

    /** Track 2 equivalent data (tag 57), BCD with the separator D, padded with F. */
    String track2Equivalent() {
        String t2 = pan + "D" + expiry + serviceCode + "00000";
        return t2.length() % 2 == 0 ? t2 : t2 + "F";
    }
}
