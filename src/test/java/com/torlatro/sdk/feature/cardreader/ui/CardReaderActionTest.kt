/*
 * Tests the round trip of CardReaderAction through Android intents. The charge intent starts
 * CardReaderActivity, and payment results written into an intent are read back afterwards. Every
 * intent passes through parcelled, so extras are written to a Parcel and rebuilt as they would be
 * between processes, and anything that only survives as an in-memory object fails. The first test
 * configures TorlatroSDK with the card reader feature before it builds the intent or the activity.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Parcel
import android.widget.Button
import com.torlatro.sdk.AuthConfig
import com.torlatro.sdk.Configuration
import com.torlatro.sdk.LogConfig
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.feature.cardreader.payment.TippingStyle
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionResultPayloadImpl
import com.torlatro.sdk.feature.cardreader.ui.payment.CardFailureReason
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroResult
import com.torlatro.sdk.ui.putTorlatroResult
import com.torlatro.sdk.ui.torlatroResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardReaderActionTest {

    /**
     * One shared reference, with an id that contains a slash and one extra key; it is checked
     * after both the launch round trip and the result round trip.
     */
    private val reference = TransactionReference.Builder("order-1/abc").put("SESSION_ID", "s1").build()

    @Suppress("DEPRECATION")
    @Test
    fun chargeOpensTheCardReaderScreenAndCancelAnswersCancelled() {
        val app = RuntimeEnvironment.getApplication()
        val auth = AuthConfig().apply { clientId = "client"; redirectUrl = "vitamojo://zalsavel-sdk/" }
        val configuration = Configuration.build(app, auth, LogConfig())
        // The card reader feature is added and the SDK configured before any intent is built or
        // activity created in this test.
        configuration.addFeature(CardReaderFeature.Configuration)
        TorlatroSDK.configure(configuration)

        // Charges 1250 with TippingStyle.None; the activity's action is then expected to have no
        // tipping configuration.
        val intent = ActionUtils.charge(CardReaderAction.Payment(reference, 1250L, TippingStyle.None, false), app)
        // setup() takes the Robolectric activity through create, start and resume, so its views
        // exist for the click below.
        val activity = Robolectric.buildActivity(CardReaderActivity::class.java, parcelled(intent)).setup().get()

        val payment = activity.action as CardReaderAction.Payment
        assertEquals(1250L, payment.amount)
        assertEquals("s1", payment.reference["SESSION_ID"])
        assertEquals(null, payment.tippingConfiguration)

        // Cancel is expected to finish with RESULT_OK; the cancellation itself is carried as a
        // TorlatroResult in the result intent, not in the result code.
        activity.requireViewById<Button>(R.id.torlatro_card_reader_cancel).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(torlatroResult(parcelled(shadowOf(activity).resultIntent)) is TorlatroResult.Cancelled)
    }

    @Test
    fun paymentResultsKeepTheirPayloadAndReasonAcrossProcesses() {
        // The payload is built by position; the test reads back the masked PAN, card type, PAN
        // hash and reference, and expects a null gratuity to stay null.
        val payload = TransactionResultPayloadImpl(
            1250L, null, "VISA", null, "CTLS", null, null, null, "************4242", null, null, "A1",
            0L, 0, null, null, null, "hash-1", reference, "R-7", "tx-9",
        )
        val completed = torlatroResult(parcelled(Intent().putTorlatroResult(CardPaymentResult.Completed(payload))))
        // fromPaymentResult takes the untyped Completed result and gives back the typed payload.
        val read = CardReaderAction.fromPaymentResult(completed as TorlatroResult.Completed<*>).payload
        assertEquals("hash-1", read.panHash)
        assertEquals("************4242", read.maskedPan)
        assertEquals("VISA", read.cardType)
        assertEquals(null, read.gratuityAmount)
        assertEquals("order-1/abc", read.reference?.id)

        val failed = torlatroResult(
            parcelled(Intent().putTorlatroResult(CardPaymentResult.Failed(CardFailureReason.TechnicalError("declined", "tx-9"))))
        ) as TorlatroResult.Failed
        // The failure reason's string form is expected to list the transaction id first, then the
        // description.
        assertEquals("TechnicalError[tx-9, description=declined]", failed.reason.toString())
    }

    /**
     * Writes the intent to a Parcel and rebuilds a new Intent from it. The extras class loader is
     * set so the SDK's parcelable classes can be resolved when the extras are read. The finally
     * block recycles the parcel even if rebuilding throws.
     */
    private fun parcelled(intent: Intent): Intent {
        val parcel = Parcel.obtain()
        try {
            intent.writeToParcel(parcel, 0)
            // Reading starts at the current cursor, which sits at the end after writing, so
            // without rewinding to 0 createFromParcel would find no data.
            parcel.setDataPosition(0)
            return Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(javaClass.classLoader) }
        } finally {
            parcel.recycle()
        }
    }
}
