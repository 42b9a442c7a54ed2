/*
 * Runs a card payment from the page's payWithZalsavel call to the card reader activity and back.
 * The test turns the ZalsaVel setting on and checks the bridge's reply and the intent started for
 * a result. It then hands the activity a canceled result and looks for the call to the page's
 * error handler in the scripts sent afterwards.
 */
package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction;
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult;
import com.torlatro.sdk.features.ActionUtils;
import com.torlatro.sdk.ui.TorlatroResultKt;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Payments through the bundled SDKs, from the page's calls to the page's handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class PaymentJobsTest {
    @Test
    public void zalsaVelPaymentOpensTheCardReaderAndReportsItsResult() throws Exception {
        Page page = new Page();
        WebActivity activity = (WebActivity) page.activity();
        page.call("updateSettings {\"payment\":{\"isZalsaVel\":true},\"printer\":{}}");

        // The reply only confirms that the reader was started; the outcome comes later, through
        // the success or error handler named in the call.
        assertEquals("{ \"success\": true }", page.call("payWithZalsavel {\"amount\":12.34,\"orderUUID\":\"O1\",\"success\":\"paid\",\"error\":\"failed\"}"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        CardReaderAction.Payment payment = started.intent.getParcelableExtra(ActionUtils.EXTRA_ACTION);
        // The amount 12.34 travels in minor units, so the started action carries 1234.
        assertEquals(1234L, payment.getAmount());
        // Only the prefix is checked: the reference id starts with the order UUID and a slash, and
        // the rest is not fixed by this test.
        assertTrue(payment.getReference().getId().startsWith("O1/"));

        // Drains what the page has received so far, so the list read after the result holds only
        // what the result caused.
        Page.take();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                TorlatroResultKt.putTorlatroResult(new Intent(), new CardPaymentResult.Canceled()));
        Page.settle();
        List<String> sent = Page.take();
        // A Canceled result goes to the error handler named in the call, with the order UUID first
        // and the cancel message second.
        assertTrue(sent.toString(), sent.get(0).contains("failed(\"O1\",\"Payment was canceled by merchant or customer\")"));
    }
}
