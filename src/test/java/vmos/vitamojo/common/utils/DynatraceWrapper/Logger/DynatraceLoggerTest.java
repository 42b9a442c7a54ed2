/*
 * Points the logger singleton at a local HTTP server through Cronet and sets a global column. It
 * then reports eleven actions through DynatraceWrapper and reads the first request the server
 * recorded. That request must be one POST whose JSON body holds every entry plus the column.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.time.Duration;

import org.chromium.net.CronetEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vmos.vitamojo.app.Page;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;

/** Actions of the DynatraceWrapper are batched and shipped as one JSON POST to the log endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DynatraceLoggerTest {
    @Test
    public void moreThanTenLogsAreShippedAsOneBatch() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes the server even when
        // an assertion fails.
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            CronetEngine engine = new CronetEngine.Builder(RuntimeEnvironment.getApplication()).build();
            // The static instance is cleared so initInstance sets up this server's endpoint rather
            // than keeping one left by another test.
            DynatraceLogger.instance = null;
            DynatraceLogger.initInstance(engine, "http://127.0.0.1:" + server.port() + "/logs", "kiosk");
            DynatraceLogger.getInstance().setGlobalColumn("appVersion", "5.75.0");

            // Eleven actions, one more than ten, so at least one batch is due.
            for (int i = 0; i < 11; i++) {
                DynatraceWrapper.getInstance().enterAction("Action " + i).reportValue("n", i).leaveAction();
            }

            assertTrue(server.await("POST /logs", Duration.ofSeconds(5)));
            String request = server.takeRequests().get(0);
            // The recorded request reads "POST /logs " followed by the body, so cutting that
            // prefix leaves the JSON batch.
            JSONObject batch = new JSONObject(request.substring("POST /logs ".length()));
            assertEquals(11, batch.getJSONArray("logs").length());
            assertEquals("5.75.0", batch.getJSONObject("columns").getString("appVersion"));
        }
    }
}
