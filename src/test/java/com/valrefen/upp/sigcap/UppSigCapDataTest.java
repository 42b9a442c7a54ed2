package com.valrefen.upp.sigcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrefen.poilib.sigcap.SigCapPoint;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class UppSigCapDataTest {
    /**
     * A segment start, one absolute point (11, 19), one relative step (+1, +1) and a pen-up: the
     * points are moved so the left edge is x 0 and y runs downward from the top.
     */
    @Test
    public void decodesStrokeIntoNormalizedPoints() {
        final UppSigCapData data = UppSigCapData.parseSigCapData("`!\";  )p".getBytes(StandardCharsets.US_ASCII));

        assertEquals(2, data.getWidth());
        assertEquals(2, data.getHeight());
        final SigCapPoint[] points = data.getPoints();
        assertEquals(3, points.length);
        assertEquals(0, points[0].getX());
        assertEquals(1, points[0].getY());
        assertEquals(1, points[1].getX());
        assertEquals(0, points[1].getY());
        assertTrue(points[2].isPenUp());
        assertFalse(data.hasErrors());
    }
}
