/*
 * Stand-in for the IDTech device SDK (not served by any registry): the outcome of one step of a
 * card transaction, with the card's EMV tags by tag name.
 */
package com.idtechproducts.device;

import java.util.HashMap;

public class IDTEMVData {
    public static final int APPROVED = 0;
    public static final int DECLINED = 1;
    public static final int GO_ONLINE = 2;
    public static final int CANCELLED = 3;

    public int result;
    public HashMap<String, byte[]> unencryptedTags = new HashMap<>();
    public HashMap<String, byte[]> maskedTags = new HashMap<>();

    IDTEMVData(int result) {
        this.result = result;
    }
}
