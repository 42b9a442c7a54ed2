package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vmos.vitamojo.common.payment.Tim;

/** Card payments on the LAN terminals (J26, J27, J29), from the page's calls to the page's handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class TerminalJobsTest {
    private static final String OK = "{ \"success\": true }";

    private static String sentText() throws InterruptedException {
        Page.settle();
        return Page.take().toString();
    }

    @Test
    public void j26NeptingLogsInChargesAndCancels() throws Exception {
        Page page = new Page();
        page.call("updateSettings {\"payment\":{\"isNepting\":true,\"merchantId\":\"M1\",\"paymentProviderUrl\":\"http://127.0.0.1:1/nepweb\"},\"printer\":{}}");
        Page.take();

        assertEquals(OK, page.call("initNepting {\"success\":\"loggedIn\",\"error\":\"loginFailed\"}"));
        assertTrue(sentText().contains("loggedIn(\"Successfully logged in\")"));

        assertEquals(OK, page.call("payWithNepting {\"amount\":12.34,\"orderUUID\":\"O1\",\"transactionUUID\":\"T1\",\"currency\":\"eur\",\"success\":\"paid\",\"error\":\"failed\"}"));
        String sent = sentText();
        assertTrue(sent, sent.contains("paid(\"O1\",\"T1\""));
        assertTrue(sent, sent.contains("ONE_TIME_RESERVATION"));

        assertEquals("(no return value)", page.call("cancelNepting"));
    }

    @Test
    public void j27TimActivatesChargesAndTakesActions() throws Exception {
        Page page = new Page();
        page.call("updateSettings {\"payment\":{\"isTim\":true,\"merchantId\":\"M1\",\"terminalId\":\"T1\",\"terminalIp\":\"127.0.0.1\"},\"printer\":{}}");
        WebActivity activity = (WebActivity) page.activity();
        for (int i = 0; i < 10 && activity.getTim().timState != Tim.timStates.Activated; i++) {
            Page.settle();
        }
        assertEquals(Tim.timStates.Activated, activity.getTim().timState);
        Page.take();

        assertEquals(OK, page.call("payWithTim {\"amount\":5.5,\"orderUUID\":\"O2\",\"transactionUUID\":\"T2\",\"currency\":\"chf\",\"timStatusHandler\":\"shown\"}"));
        String sent = sentText();
        assertTrue(sent, sent.contains("shown(\"CHF 5.50\")"));
        assertTrue(sent, sent.contains("timSuccessHandler(\"O2\",\"000001\""));

        assertEquals(OK, page.call("timAction \"deactivate\""));
        Page.settle();
        assertEquals(Tim.timStates.Deactivated, activity.getTim().timState);
    }
}
