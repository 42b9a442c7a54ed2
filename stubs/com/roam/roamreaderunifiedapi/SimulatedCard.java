// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi;

import java.util.Arrays;
import java.util.List;

/** A card that is swiped, inserted into or tapped on a SimulatedReader. */
public class SimulatedCard {
    public enum Interface { SWIPE, CONTACT, CONTACTLESS }

    final Interface cardInterface;
    final String pan;
    final String expiry;
    final String serviceCode;
    final String cardholderName;
    final List<String> aids;

    /**
     * @param expiry YYMM
     * @param aids the EMV applications on the chip (none for a swipe)
     */
    public SimulatedCard(Interface cardInterface, String pan, String expiry, String serviceCode,
                         String cardholderName, String... aids) {
        this.cardInterface = cardInterface;
        this.pan = pan;
        this.expiry = expiry;
        this.serviceCode = serviceCode;
        this.cardholderName = cardholderName;
        this.aids = Arrays.asList(aids);
    }

    /** Track 2 as the magnetic stripe holds it, with its sentinels. */
    String track2() {
        return ";" + pan + "=" + expiry + serviceCode + "00000?";
    }

    String track1() {
        return "%B" + pan + "^" + cardholderName + "^" + expiry + serviceCode + "00000?";
    }

    /** Track 2 equivalent data (tag 57): PAN, separator D, expiry, service code, padded to whole bytes with F. */
    String track2Equivalent() {
        String t2 = pan + "D" + expiry + serviceCode + "00000";
        return t2.length() % 2 == 0 ? t2 : t2 + "F";
    }
}
