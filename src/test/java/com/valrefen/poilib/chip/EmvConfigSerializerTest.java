/*
 * Checks the EMV configuration XML mapping. Tag elements are keyed by their hex id attribute as
 * long numbers, and nested reader limits are kept. Serializing and reading again gives equal maps,
 * and hex TLV strings switch to the long length form past 127 bytes.
 */
package com.valrefen.poilib.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EmvConfigSerializerTest {

    /**
     * One general tag and one AID config with a nested dynamic reader limit.
     */
    private static final String CONTACT = "<emvUkContactData>"
            + "<terminalGeneralConfig><tag id=\"9F1A\">0826</tag></terminalGeneralConfig>"
            + "<terminalAidConfigs>"
            + "<terminalAidConfig><tag id=\"9F06\">A0000000031010</tag><tag id=\"9F1B\">00000000</tag>"
            + "<dynamicReaderLimits><dynamicReaderLimit><tag id=\"9F92810D\">000000001000</tag></dynamicReaderLimit>"
            + "</dynamicReaderLimits></terminalAidConfig>"
            + "</terminalAidConfigs>"
            + "</emvUkContactData>";

    @Test
    public void readsTagsByHexIdAndWritesThemBack() throws Exception {
        final EmvConfigSerializer serializer = EmvConfigSerializer.getInstance();
        final EmvUkContactData data = serializer.deserialize(EmvUkContactData.class, CONTACT);

        // The id attribute "9F1A" is read as the long key 0x9F1A.
        assertEquals("0826", data.getTerminalGeneralConfig().get(0x9F1AL));
        final TerminalBaseConfig aid = data.getTerminalAidConfigs().get(0);
        // The 14-digit AID splits into its first 10 hex digits, which are five bytes, and the
        // remaining 4.
        assertEquals("A000000003", EmvConfigHelper.getRegisteredAppProviderIdFromAid(aid.get(0x9F06L)));
        assertEquals("1010", EmvConfigHelper.getProprietaryAppIdExtensionFromAid(aid.get(0x9F06L)));

        // Round trip through serialize and then deserialize.
        final EmvUkContactData again = serializer.deserialize(EmvUkContactData.class, serializer.serialize(data));
        assertEquals("000000001000", aid.getDynamicReaderLimits().get(0).get(0x9F92810DL));
        // Both the tag map and the nested reader limits compare equal after the round trip.
        assertEquals(aid.getMap(), again.getTerminalAidConfigs().get(0).getMap());
        assertEquals(aid.getDynamicReaderLimits(), again.getTerminalAidConfigs().get(0).getDynamicReaderLimits());
    }

    @Test
    public void tagWithoutIdIsRejected() {
        // A tag element without an id attribute makes the read fail.
        assertThrows(Exception.class, () -> EmvConfigSerializer.getInstance().deserialize(EmvUkContactData.class,
                "<emvUkContactData><terminalGeneralConfig><tag>0826</tag></terminalGeneralConfig></emvUkContactData>"));
    }

    @Test
    public void tagLengthValueUsesLongLengthForm() {
        // The space in the value is dropped, leaving two bytes. The result is the tag DF8242, then
        // the length 02, then the value 0102.
        assertEquals("DF8242020102", EmvConfigHelper.formTagLengthValueString(0xDF8242L, "01 02"));
        final StringBuilder value = new StringBuilder();
        for (int i = 0; i < 130; i++) {
            value.append("00");
        }
        // 130 bytes exceed the short-form limit of 127, so the length is written as 81 followed by
        // 82, which is 130 in hex.
        assertEquals("9F668182", EmvConfigHelper.formTagLengthValueString(0x9F66L, value.toString()).substring(0, 8));
    }
}
