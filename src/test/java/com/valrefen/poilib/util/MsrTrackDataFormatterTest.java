/*
 * Checks that track 2 text splits into PAN, expiry, service code and discretionary data with the
 * sentinels removed. It also covers rejection when the "=" separator is missing, decoding of hex
 * text into track characters, and cutting raw data after the end sentinel.
 */
package com.valrefen.poilib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.valrefen.poilib.PoiLibFailureException;

import org.junit.Test;

public class MsrTrackDataFormatterTest {

    @Test
    public void parsesTrack2WithSentinels() throws Exception {
        final Track2Data track = MsrTrackDataFormatter.parseAsciiTrack2(";4111111111111111=25122010000?");
        // The text after "=" splits into expiry "2512", service code "201" and discretionary data
        // "0000".
        assertEquals(new Track2Data("4111111111111111", "2512", "201", "0000"), track);
    }

    @Test
    public void rejectsTrackWithoutSeparator() {
        // In this ASCII form, "D" is not accepted in place of "=", so the parse fails.
        assertThrows(PoiLibFailureException.class,
                () -> MsrTrackDataFormatter.parseAsciiTrack2(";4111111111111111D2512?"));
    }

    @Test
    public void decodesHexTrackAndCutsRawTrackAtEndSentinel() {
        assertEquals(";1234=2512?", MsrTrackDataFormatter.parseHexTrackData("3B313233343D323531323F"));
        assertEquals(";1234=2512?", MsrTrackDataFormatter.parseRawTrack2(";1234=2512?garbage"));
    }
}
