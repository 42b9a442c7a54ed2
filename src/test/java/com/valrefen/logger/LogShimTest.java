/*
 * Checks that LogShim passes calls on to the Logger it wraps. That logger drops messages below its
 * INFO level and prints tags in brackets before the message. A LogShim around null can also be
 * called without failing.
 */
package com.valrefen.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LogShimTest {

    @Test
    public void levelFiltersAndShimForwardsWithTags() {
        final List<String> lines = new ArrayList<>();
        final Logger inner = new Logger(LogLevel.INFO) {
            @Override
            protected void printLog(LogLevel level, String message) {
                lines.add(level + " " + message);
            }
        };
        final Logger shim = new LogShim(inner);

        shim.d("dropped");
        shim.log(LogLevel.WARN, Collections.singletonList("RX"), "kept");
        new LogShim(null).e("nowhere");

        assertEquals(Collections.singletonList("WARN [RX] kept"), lines);
        // DEBUG is below the INFO level the inner logger was built with, and willLog on the shim
        // reports false for it.
        assertFalse(shim.willLog(LogLevel.DEBUG));
    }
}
