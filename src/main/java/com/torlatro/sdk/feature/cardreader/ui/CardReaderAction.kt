package com.torlatro.sdk.feature.cardreader.ui

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TippingStyle
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.Information
import com.torlatro.sdk.ui.TorlatroResult

/**
 * [CardReaderAction] defines the actions you can trigger from the SDK UI, to process payments, refunds, and get transactions.
 *
 * All such actions are triggered by starting the [CardReaderActivity] activity via:
 * ```
 * startActivityForResult(Intent(this, CardReaderActivity::class.java).apply {
 *     putExtra(CardReaderActivity.EXTRA_FEATURE, CardReaderFeature)
 *     putExtra(CardReaderActivity.EXTRA_ACTION, CardReaderAction.Payment(...))
 *     putExtra(PayPalTorlatroFeature.EXTRA_ACTION, PayPalTorlatroAction.Payment(...))
 *     putExtra(mobilePayFeature.EXTRA_ACTION, mobilePayAction.Payment(...))
 *
 * }, MY_REQUEST_CODE)
 * ...
 * override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
 *     when (requestCode) {
 *         MY_REQUEST_CODE -> {
 *             val result: TorlatroResult = data[TorlatroResult.Extra]
 *             when (result) {
 *                 is TorlatroResult.Completed -> ...
 *                 is TorlatroResult.Canceled -> ...
 *                 is TorlatroResult.Failed -> ...
 *             }
 *         }
 *     }
 * }
 * ```
 *
 * The CardReaderActivity will either return [TorlatroResult.Completed] with a payload of
 * - [CardPaymentResult] when [CardReaderAction.Payment] completes
 * - [RefundResult] when [CardReaderAction.Refund] completes
 * - [RetrieveResult] when [CardReaderAction.Transaction] completes
 *
 * @see [Result Intents][TorlatroResult]
 */
public sealed class CardReaderAction : CardAction {
    /**
     * Every action reports the card reader feature's ID, so all subclasses route to the same
     * feature regardless of which action is sent.
     */
    override val featureId: String = CardReaderFeature.ID

    /**
     * Carries only the reference ID across the parcel; it is the whole parceled state.
     */
    internal data class Transaction constructor(val referenceId: String) :
        CardReaderAction(), com.torlatro.sdk.features.Transaction {

        override public fun describeContents(): Int = 0

        override public fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(referenceId)
        }

        /**
         * Naming the companion object CREATOR makes Kotlin emit a static CREATOR field on the
         * class, which is the field Parcelable looks up.
         */
        public companion object CREATOR : Parcelable.Creator<Transaction> {
            /**
             * The `!!` throws if the parcel holds a null string; writeToParcel always writes the
             * non-null referenceId, so a matching parcel never does.
             */
            override public fun createFromParcel(source: Parcel): Transaction =
                Transaction(source.readString()!!)

            override public fun newArray(size: Int): Array<Transaction?> = arrayOfNulls(size)
        }
    }

    /**
     * [Payment] represents the action of initiating payment through the Torlatro SDK UI.
     * The UI will inform the user to attach a card reader, lets the user accept payments through a variety of payment types,
     * and return a [CardPaymentResult].
     *
     * Examples
     * ```
     * CardReaderAction.Payment(
     *     TransactionReference.Builder("My order #12345").build(),
     *     10_000,  // SEK 100 in minor units (öre)
     * )
     * ```
     *
     * - [reference] is an order reference. Examples include an order id.
     * - [amount] is in minor currency units. For example, SEK 10 is amount = 1000 (öre). SEK 100 is 10_000.
     * - [enableInstallments] when true, the buyer can split the payment into installments.
     * - [tippingConfiguration] controls which tip-related modes are available and which UI is shown on pinpad before tip has been selected. When null, no tipping mode is offered.
   */
    public data class Payment(
        override val reference: TransactionReference,
        override val amount: Long,
        override val tippingConfiguration: InternalTippingConfiguration? = null,
        override val enableInstallments: Boolean = true,
        override val hasAlternatives: Boolean = false
    ) : CardReaderAction(), CardAction.CardPayment, com.torlatro.sdk.features.Payment {

        /**
         * Converts the older TippingStyle to the internal tipping configuration; both secondary
         * constructors fix hasAlternatives to false.
         */
        @Deprecated("TippingStyle is deprecated, replaced with TippingConfiguration")
        @JvmOverloads
        constructor(reference: TransactionReference, amount: Long, tippingStyle: TippingStyle, enableInstallments: Boolean = true) : this(reference, amount, tippingStyle.toTippingConfiguration(), enableInstallments, false)
        /**
         * A null TippingConfiguration stays null, which means no tipping mode is offered.
         */
        @JvmOverloads
        constructor(reference: TransactionReference, amount: Long, tippingConfiguration: TippingConfiguration? = null, enableInstallments: Boolean = true) : this(reference, amount, tippingConfiguration?.toInternalTippingConfiguration(), enableInstallments, hasAlternatives = false)

        /**
         * Fields must be read in exactly the order writeToParcel writes them: reference, amount,
         * tipping configuration, installments flag, alternatives flag.
         */
        public companion object CREATOR : Parcelable.Creator<Payment> {
            // The reference is required and fails with `!!` if missing, but the tipping
            // configuration may be read back as null.
            @Suppress("DEPRECATION")
            override public fun createFromParcel(source: Parcel): Payment = Payment(
                source.readParcelable(Payment::class.java.classLoader)!!,
                source.readLong(),
                source.readParcelable(Payment::class.java.classLoader),
                source.readInt() != 0,
                source.readInt() != 0
            )

            override public fun newArray(size: Int): Array<Payment?> = arrayOfNulls(size)
        }

        override public fun describeContents(): Int = 0

        /**
         * Booleans are stored as ints, 1 for true and 0 for false; createFromParcel treats any
         * nonzero value as true.
         */
        override public fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reference, flags)
            dest.writeLong(amount)
            dest.writeParcelable(tippingConfiguration, flags)
            dest.writeInt(if (enableInstallments) 1 else 0)
            dest.writeInt(if (hasAlternatives) 1 else 0)
        }
    }


    /**
     * [Refund] represents the action of initiating a refund through the Torlatro SDK UI.
     * The UI will inform the user to attach a card reader and lets the user accept a new [payment][CardRefund.paymentReferenceId] unlocking the refund feature, and then return a [CardRefund.refundReference].
     *
     * Examples
     * ```
     * CardReaderAction.Refund(
     *     TransactionReference.Builder("My refund #1").build()
     * )
     * CardReaderAction.Refund(
     *     TransactionReference.Builder("My refund #2").build(),
     *     10_000,              // SEK 100 in minor units (öre)
     *     paymentReferenceId = "239468023435t" // The uuid of the refunded transaction
     * )
     * CardReaderAction.Refund(
     *     TransactionReference.Builder("My refund #3").build(),
     *     10_000,              // SEK 100 in minor units (öre)
     *     receiptNumber = "221133" // The receiptNumber of the refunded transaction
     * )
     * ```
     *
     * - [refundReference] is an order reference. Examples include an order id.
     * - [amount] is in minor currency units. For example, SEK 100 is amount = 10_000 (öre). Defaults to [ActionUtils.FULL_REFUND].
     * - [paymentReferenceId][CardRefund.paymentReferenceId] is the refunded transaction's id. Used to link the refunded transaction with the refund.
     * - [receiptNumber] is the refunded transaction's receipt number. Used as an optional alternative to [paymentReferenceId][CardRefund.paymentReferenceId].
     * - [taxAmount] is used for financial records and is in minor currency units. Only usable with amounts > 0.
     * - [CardRefund.paymentReferenceId] links the refund and the refunded purchase.
     *
     */

    public data class Refund constructor(
        override val refundReference: TransactionReference,
        override val amount: Long = ActionUtils.FULL_REFUND,
        override val paymentReferenceId: String? = null,
        val receiptNumber: String? = null,
        val taxAmount: Long? = null
    ) : CardReaderAction(), CardAction.CardRefund, com.torlatro.sdk.features.Refund {
        /**
         * Read order must mirror writeToParcel: reference, amount, payment reference ID, receipt
         * number, then the optional tax amount.
         */
        public companion object CREATOR : Parcelable.Creator<Refund> {
            /**
             * The nullable strings round-trip as null; the tax amount is read only when its
             * leading presence int is nonzero.
             */
            override public fun createFromParcel(source: Parcel): Refund = Refund(
                source.readParcelable(Refund::class.java.classLoader)!!,
                source.readLong(),
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) null else source.readLong(),
            )

            override public fun newArray(size: Int): Array<Refund?> = arrayOfNulls(size)
        }

        override public fun describeContents(): Int = 0

        override public fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(refundReference, flags)
            dest.writeLong(amount)
            dest.writeString(paymentReferenceId)
            dest.writeString(receiptNumber)
            // A presence flag precedes the tax amount so that null stays distinct from 0. For
            // example, 250 is written as 1 then 250, and null is written as a single 0.
            taxAmount?.let {
                dest.writeInt(1)
                dest.writeLong(it)
            } ?: dest.writeInt(0)
        }
    }

    /**
     * [Settings] allows the user to change:
     * - Test mode
     *
     * The UI will inform the user to attach a card reader, after which the settings menu is shown.
     */
    public object Settings : CardReaderAction(), Information {
        @JvmField
        public val CREATOR: Parcelable.Creator<Settings> = object : Parcelable.Creator<Settings> {

            // The placeholder int written by writeToParcel is consumed and discarded so the parcel
            // position advances past it. The singleton is returned, so unparceling never creates a
            // second instance.
            override public fun createFromParcel(source: Parcel): Settings {
                source.readInt()
                return Settings
            }

            override public fun newArray(size: Int): Array<Settings?> = arrayOfNulls(size)
        }

        override public fun describeContents(): Int {
            return 0
        }

        /**
         * Writes a single placeholder int because Settings has no state; createFromParcel must
         * read exactly one int to stay in step.
         */
        override public fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    public data class TippingSettings(
        val readerModel: ReaderModel,
        val marketUri: String? = null,
        val showRefundTipToggle: Boolean? = null,
    ) : CardReaderAction(), Information {
        /**
         * The no-argument form defaults to the DatecsV3 reader model and leaves the market URI and
         * refund tip toggle unset.
         */
        public constructor() : this(ReaderModel.DatecsV3, null, null)

        override public fun describeContents(): Int {
            return 0
        }

        /**
         * Writes the fields in this order: reader model, market URI, then the nullable toggle
         * encoded as a presence int with an optional value int.
         */
        override public fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(readerModel, flags)
            dest.writeString(marketUri)
            // Null writes one int (0). A set value writes two ints, for example true becomes 1
            // then 1, and false becomes 1 then 0.
            if (showRefundTipToggle == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (showRefundTipToggle) 1 else 0)
            }
        }

        public companion object CREATOR : Parcelable.Creator<TippingSettings> {
            /**
             * The second int is read only when the presence int is nonzero, which matches the
             * one-int or two-int layout written above.
             */
            override public fun createFromParcel(source: Parcel): TippingSettings {
                return TippingSettings(
                    readerModel = source.readParcelable(TippingSettings::class.java.classLoader)!!,
                    marketUri = source.readString(),
                    showRefundTipToggle = source.readInt().takeIf { it != 0 }?.let { source.readInt() != 0  }
                )
            }

            override public fun newArray(size: Int): Array<TippingSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * [DirectPair] pairs with the reader found at the [uri], and starts the internal WebView for the default market of the app.
     * The UI will return with a [ConnectionResult.Success] when a successful attempt has been made.
     */
    public data class DirectPair(val uri: Uri) : CardReaderAction(), Information {

        override public fun describeContents(): Int {
            return 0
        }

        override public fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(uri, flags)
        }

        /**
         * The URI is required when unparceling; the `!!` throws if the parcel holds null.
         */
        public companion object CREATOR : Parcelable.Creator<DirectPair> {
            @Suppress("DEPRECATION")
            override public fun createFromParcel(source: Parcel): DirectPair =
                DirectPair(source.readParcelable(DirectPair::class.java.classLoader)!!)

            override public fun newArray(size: Int): Array<DirectPair?> = arrayOfNulls(size)
        }
    }

    /**
     * Each helper casts the completed result to the matching Completed type and throws
     * IllegalArgumentException when the cast fails.
     */
    public companion object {
        /**
         * Utility method for the retrieving extra payload from the paymentResult
         */
        @JvmStatic
        public fun fromPaymentResult(result: TorlatroResult.Completed<*>): CardPaymentResult.Completed =
            result as? CardPaymentResult.Completed
                ?: throw IllegalArgumentException("Payload is not CardPaymentResult")
        @JvmStatic
        public fun fromRefundResult(result: TorlatroResult.Completed<*>): RefundResult.Completed =
            result as? RefundResult.Completed
                ?: throw IllegalArgumentException("Payload is not RefundResult")

        @JvmStatic
        public fun fromRetrieveTransactionResult(result: TorlatroResult.Completed<*>): RetrieveResult.Completed =
            result as? RetrieveResult.Completed
                ?: throw IllegalArgumentException("Payload is not RetrieveResult")
    }
}
