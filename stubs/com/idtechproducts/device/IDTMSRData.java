/*
 * Stand-in for the IDTech device SDK (not served by any registry): a card read's magstripe side
 * (also the card data an EMV result carries), with tags by tag name in hex.
 */
package com.idtechproducts.device;

import java.util.HashMap;

public class IDTMSRData {
    public int result;
    public boolean isCTLS;
    public String track1;
    public String track2;
    public byte[] encTrack2;
    public byte[] KSN;
    public HashMap<String, byte[]> unencryptedTags = new HashMap<>();
    public HashMap<String, byte[]> maskedTags = new HashMap<>();
    public HashMap<String, byte[]> encryptedTags = new HashMap<>();
}
