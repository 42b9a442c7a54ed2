/*
 * Stand-in for the IDTech device SDK (not served by any registry): the contact slot's state.
 */
package com.idtechproducts.device;

public class ICCReaderStatusStruct {
    public boolean cardSeated;
}
