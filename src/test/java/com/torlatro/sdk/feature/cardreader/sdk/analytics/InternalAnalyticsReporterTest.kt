/*
 * Checks how InternalAnalyticsReporterImpl turns reporter events into analytics events. It is
 * given an Analytics whose dispatch only appends each event to a list, and the tests read that
 * list back in dispatch order. Each test reports a fixed sequence of events and destructures the
 * list, so the order of the report calls must match the order of the destructured names.
 * Assertions compare each event's slash-joined naming path and chosen meta fields, including that
 * optional values passed as null leave no key at all.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

import android.app.Application
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.UUID

/** The usage events the card reader screens report, as they reach analytics. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InternalAnalyticsReporterTest {

    /**
     * Holds dispatched events in arrival order; it is an instance field, and JUnit 4 creates a new
     * test instance per method, so each test starts with an empty list.
     */
    private val events = mutableListOf<Gdp.Event>()
    private val reporter: InternalAnalyticsReporter = InternalAnalyticsReporterImpl(object : Analytics {
        override fun dispatch(event: Gdp.Event) {
            events += event
        }
    })
    /**
     * The reader type expected for this reader carries a no_ctls suffix, which the direct-pair
     * event for the same model, built without a CardReaderInfo, does not have.
     */
    private val v1WithoutContactless = CardReaderInfo(
        ReaderModel.DatecsV1, "Reader", ReaderColor.Ocean, "S1",
        ReaderCapabilities(true, false, false, false, false), ReaderSoftwareInfo(1, "1.0", "f1", "b1"),
    )

    /**
     * Joins the four naming fields with slashes; for example, domain CardReader, subdomain
     * Settings, page ReaderDetails and action ViewedReaderDetails give
     * "CardReader/Settings/ReaderDetails/ViewedReaderDetails".
     */
    private fun Gdp.Event.path() = listOf(domain, subdomain, page, action).joinToString("/")

    @Test
    fun readerEventsNameTheReaderAndADirectPairNamesItsOwnReaderType() {
        reporter.report(InternalAnalyticsReporter.Event.ViewedReaderDetails(CardReaderState.Sleeping("t1", v1WithoutContactless)))
        reporter.report(InternalAnalyticsReporter.Event.ViewedReaderList(emptyList()))
        reporter.report(InternalAnalyticsReporter.Event.ClickedConnectNewReader(DirectPairData(DirectPairType.USB, ReaderModel.DatecsV1)))

        // Positional destructuring takes the first three events and throws if fewer were
        // dispatched, so a reporter that drops an event fails here rather than at a later
        // assertion.
        val (details, list, pair) = events
        assertEquals("CardReader/Settings/ReaderDetails/ViewedReaderDetails", details.path())
        assertEquals("com.zalsavel.reader.datecs.1.no_ctls", details.meta.getString("readerType"))
        // The Sleeping reader state is expected as its upper-case name.
        assertEquals("SLEEPING", details.meta.getString("connectionState"))
        assertEquals("S1", details.meta.getString("serialNumber"))
        // An empty reader list still produces an event, with a count of zero.
        assertEquals(0, list.meta.getInt("readersCount"))
        assertEquals("CardReader/Pairing/DirectPair/ClickedConnectNewReader", pair.path())
        // A direct pair carries only a model, so its reader type is the plain model string without
        // the capability suffix seen on the details event.
        assertEquals("com.zalsavel.reader.datecs.1", pair.meta.getString("readerType"))
        assertEquals("USB", pair.meta.getString("directPairType"))
        // Every dispatched event, whatever its kind, must carry the same SDK version field.
        events.forEach { assertEquals("2.29.2", it.meta.getString("sdkVersionV2")) }
    }

    @Test
    fun paymentAndTippingEventsCarryOnlyTheFieldsGiven() {
        // Amount 1250 with a reference built from a null id; the cancel event is expected to leave
        // the reference key out entirely.
        val transaction = TransactionInfo(
            UUID.randomUUID(), 1250, GratuityInfo.Value(0), PaymentConfiguration(emptyList()),
            TransactionReference.Builder(null).build(),
        )
        reporter.report(InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance(transaction))
        reporter.report(InternalAnalyticsReporter.Event.ViewedTippingSettings(false, ReaderModel.DatecsV3))
        reporter.report(InternalAnalyticsReporter.Event.FailedEditTipValidation(2, "TooHigh", null, ReaderModel.DatecsV3))

        val (cancel, tipping, validation) = events
        // A cancel during PIN entry is reported under the Payments domain as CancelledByUser, with
        // the in-app PIN reason, not under CardReader.
        assertEquals("Payments/Card/Background/CancelledByUser", cancel.path())
        assertEquals("PinCancelledInApp", cancel.meta.getString("reason"))
        assertEquals(transaction.id.toString(), cancel.meta.getString("paymentSessionId"))
        assertEquals(1250, cancel.meta.getLong("amount"))
        // The key must be absent, which has() tells apart from a key that is present with an empty
        // value.
        assertFalse(cancel.meta.has("reference"))
        assertEquals("Settings/Tipping/TippingSettings/Viewed", tipping.path())
        assertEquals(false, tipping.meta.getBoolean("isTippingOn"))
        assertEquals("Settings/Tipping/EditPredefinedTip/FailedEditTipValidation", validation.path())
        assertEquals(2, validation.meta.getInt("optionNumber"))
        // The null value argument must leave no "value" key, while the option number is still
        // sent.
        assertFalse(validation.meta.has("value"))
        // The reader type comes from the model passed in, DatecsV3 here.
        assertEquals("com.zalsavel.reader.datecs.3", validation.meta.getString("readerType"))
    }
}
