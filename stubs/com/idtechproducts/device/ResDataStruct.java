/*
 * Stand-in for the IDTech device SDK (not served by any registry): a reader command's answer.
 */
package com.idtechproducts.device;

public class ResDataStruct {
    public int statusCode;
    public byte[] resData;
    public String[] stringArray;
}
