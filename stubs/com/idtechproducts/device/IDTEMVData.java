/*
 * Stand-in for the IDTech device SDK (not served by any registry): the outcome of one step of a
 * card transaction, with the card's EMV tags by tag name.
 */
package com.idtechproducts.device;

import java.util.HashMap;

public class IDTEMVData {
    /** The results the stand-in raises: approved or declined after the host's answer, go online. */
    public static final int APPROVED = 2;
    public static final int DECLINED = 3;
    public static final int GO_ONLINE = 4;

    public int result;
    public HashMap<String, byte[]> unencryptedTags = new HashMap<>();
    public HashMap<String, byte[]> maskedTags = new HashMap<>();
    public HashMap<String, byte[]> encryptedTags = new HashMap<>();
    /** The card read behind the result: interface, track data and tags. */
    public IDTMSRData msr_cardData = new IDTMSRData();

    IDTEMVData(int result) {
        this.result = result;
    }
}
