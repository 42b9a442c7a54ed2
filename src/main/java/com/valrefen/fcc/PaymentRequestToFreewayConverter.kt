/*
 * Turns the card reader's PaymentData into the network request models: POS data, card data,
 * optional DCC data and optional network data. Each convert method starts from the builder of a
 * matching object passed into the constructor (the request's pos() or cardData) when one exists,
 * then sets reader-derived fields on top. Unencrypted gift cards take their own path, which sends
 * plain track 2 and a card-present flag instead of KSN, encryption mode and MSR type. The
 * converter holds no mutable state, so its methods can be called in any order.
 */
package com.valrefen.fcc

import com.valrefen.logger.Logger
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.models.CardData
import com.valrefen.network.freeway.models.CardType
import com.valrefen.network.freeway.models.DccPaymentRequestData
import com.valrefen.network.freeway.models.NetworkData
import com.valrefen.network.freeway.models.PosData
import com.valrefen.network.freeway.models.PosEncryptionMode
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.network.freeway.models.PosMsrType
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.InteracData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PoiCardType

/**
 * req and cardData are optional seeds whose values survive unless a convert method overwrites
 * them; a null registerNumber only produces a warning.
 */
internal class PaymentRequestToFreewayConverter(
    private val paymentData: PaymentData,
    private val generalConfig: FccGeneralConfig,
    private val req: TransactionRequest?,
    private val cardData: CardData?,
    private val registerNumber: Int?,
    private val logger: Logger
) {

    internal fun convertPaymentToPosData(): PosData {
        // The branch depends on isUnencryptedGiftCard, so an encrypted gift card goes through the
        // encrypted path below.
        val builder = if (paymentData.cardData.isUnencryptedGiftCard()) {
            val posData = if (req != null && req.pos() != null) {
                req.pos().toBuilder()
            } else PosData.builder()

            // Entry mode maps by uppercasing the reader string, so "keyed" becomes KEYED; a string
            // with no matching constant makes valueOf throw IllegalArgumentException. The
            // card-present test compares against lowercase "keyed" exactly.
            posData
                .track2(paymentData.cardData.rawCardData()?.track2Data)
                .entryMode(PosEntryModeType.valueOf(paymentData.cardData.entryMode().uppercase()))
                .cardPresent(
                    if (paymentData.cardData.entryMode() == "keyed") {
                        YesNoParam.NO
                    } else {
                        YesNoParam.YES
                    }
                )
        } else {
            val posData = if (req != null && req.pos() != null) {
                req.pos().toBuilder()
            } else PosData.builder()

            // Encryption mode and MSR type use the same uppercase valueOf mapping and throw on
            // unknown strings.
            posData
                .trackKsn(paymentData.cardData.ksn())
                .entryMode(PosEntryModeType.valueOf(paymentData.cardData.entryMode().uppercase()))
                .encMode(PosEncryptionMode.valueOf(paymentData.cardData.encryptionMode().uppercase()))
                .msrType(PosMsrType.valueOf(paymentData.cardData.msrType().uppercase()))
        }
        // Without a register number the builder keeps whatever the seeded pos() already held, if
        // anything.
        registerNumber?.let {
            builder.registerNumber(it)
        } ?: run {
            logger.w("Cannot create register number from device! Please pass one into your requests.")
        }

        // Each encrypted track is set only when non-null, so a missing track leaves any seeded
        // value in place.
        paymentData.cardData.encryptedTrack1()?.let {
            builder.track1e(it)
        }

        paymentData.cardData.encryptedTrack2()?.let {
            builder.track2e(it)
        }

        paymentData.cardData.encryptedTrackCombined()?.let {
            builder.tracke(it)
        }


        // Chip data is sent as Base64 text and only when the payment reports it has some.
        if (paymentData.hasChipData()){
            builder.chipData(paymentData.getBase64ChipData())
        }

        // Fallback reason codes: BrandNotPresent gives "B", Technical gives "T", and any other
        // mode leaves the field as seeded.
        if(paymentData.fallbackMode == FallbackMode.BrandNotPresent){
            builder.fallbackReason("B")
        }

        if(paymentData.fallbackMode == FallbackMode.Technical){
            builder.fallbackReason("T")
        }

        return builder.build()
    }

    internal fun convertPaymentToCardData(): CardData {
        // Starts from the supplied cardData when present, keeping its existing fields.
        val builder = cardData?.toBuilder() ?: CardData.builder()




        // Gift cards get only their card type here; other cards also get account type and expiry
        // date.
        if (paymentData.cardData.isUnencryptedGiftCard()) {
            builder.cardType(CardType.GIFT_CARD)
        } else {
            // accountType is non-null only when interacData exists and interacMode is true;
            // otherwise null is passed.
            builder.accountType(
                paymentData.interacData?.let { interacData ->
                    if (interacData.interacMode) {
                        interacData.accountType.value
                    } else null
                }
            ).cardType(getCardType())
                .expiryDate(paymentData.cardData.expiryDate())
        }
        // The cardholder name is sent only when the config allows it and the reader supplied one.
        if (generalConfig.sendCardholderName) {
            paymentData.cardData.cardHolderName()?.let {
                builder.nameOnCard(it)
            }
        }

        // PIN block and PIN KSN are set together, only when PIN data exists.
        paymentData.pinData?.let { pinData ->
            builder.pinBlock(pinData.pinBlock())
                .pinKsn(pinData.pinKsn())
        }

        return builder.build()
    }

    internal fun convertPaymentToDccData(): DccPaymentRequestData? {
        // Returns null when there is no DCC selection data or the user made no selection. If the
        // user chose but declined, data is still built, with enabled set from the false opt-in and
        // the rates included.
        return paymentData.dccSelectionData?.let {
            if(!it.userMadeSelection()){
                null
            }
            else {
                DccPaymentRequestData.builder()
                    .enabled(it.userOptedIn().toYesNoParam())
                    .exchangeRate(it.rates.rate)
                    .foreignAmount(it.rates.foreignAmount)
                    .hostData(it.rates.hostData)
                    .foreignCurrency(it.rates.foreignCurrency)
                    .build()
            }
        }
    }

    internal fun convertPaymentToNetworkData(): NetworkData? {
        return convertPaymentToNetworkData(
            paymentData.interacData
        )
    }

    /**
     * A DCC opt-in forces CREDIT whatever the reader reports. For example, a DEBIT card with an
     * opt-in yields CREDIT. Without an opt-in, the reader type maps one-to-one, and a null type
     * defaults to CREDIT.
     */
    private fun getCardType(): CardType{
        return if(paymentData.dccSelectionData?.userOptedIn() == true){
            CardType.CREDIT
        }
        else{
            when(paymentData.cardData.cardType()){
                PoiCardType.CREDIT, null -> CardType.CREDIT
                PoiCardType.DEBIT -> CardType.DEBIT
                PoiCardType.GIFT_CARD -> CardType.GIFT_CARD
                PoiCardType.EBT_CASH -> CardType.EBT_CASH
                PoiCardType.EBT_FOOD -> CardType.EBT_FOOD
            }
        }
    }

    private fun com.valrefen.poilib.CardData.isUnencryptedGiftCard(): Boolean {
        return !isEncrypted() && cardType() == PoiCardType.GIFT_CARD
    }

    companion object {
        /**
         * Kept in the companion so it can be called without a converter instance. Returns network
         * data only when interacMode is true, and null otherwise or when no data is given.
         */
        internal fun convertPaymentToNetworkData(interacData: InteracData?): NetworkData? {
            return interacData?.let {
                if (it.interacMode) {
                    NetworkData.builder()
                        .mac(it.macBlock)
                        .hostControlData(it.hostControlData)
                        .posSeqNum(it.interacSequenceNumber)
                        .build()
                } else null
            }
        }
    }
}
