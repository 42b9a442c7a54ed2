/*
 * Chooses which manual-entry fields a card type needs from the configuration, and builds the
 * dynamic manual entry reply: that choice's code followed by the echoed request fields.
 */
package com.valrefen.upp.card

import com.valrefen.upp.UppMessage
import com.valrefen.upp.UppMessageId
import com.valrefen.upp.UppPayloadBuilder
import com.valrefen.upp.config.ManualEntryConfig

object Extensions {
    @JvmStatic
    fun String?.toDynamicManualEntryCode(config: ManualEntryConfig?): DynamicManualEntryCode {
        // If the card type cant be found within the configurations, default to expiry and cvv required.
        val default = DynamicManualEntryCode.EXPIRY_AND_CVV_REQUIRED

        // Falls back to the default when the config, its list, or a matching cardType is missing.
        // A null receiver matches only an entry whose cardType is null, and with duplicate entries
        // the first match wins.
        val dynamicManualEntryConfigs = config?.dynamicManualEntryConfigs
        val cardTypeConfig = dynamicManualEntryConfigs?.firstOrNull { it.cardType == this }
            ?: return default

        // Asks for whatever is configured as required for the card type.
        val expirationRequired = cardTypeConfig.expirationDateRequired ?: false
        // Null flags count as not required; for example, expiration true and cvv null gives
        // EXPIRY_REQUIRED.
        val cvvRequired = cardTypeConfig.cvvRequired ?: false
        return when {
            expirationRequired && cvvRequired -> DynamicManualEntryCode.EXPIRY_AND_CVV_REQUIRED
            expirationRequired -> DynamicManualEntryCode.EXPIRY_REQUIRED
            cvvRequired -> DynamicManualEntryCode.CVV_REQUIRED
            else -> DynamicManualEntryCode.NONE_REQUIRED
        }
    }

    @JvmStatic
    fun generateDynamicManualEntryResponseMessage(code: DynamicManualEntryCode,
                                                  request: DynamicManualEntryRequest): UppMessage {
        val builder = UppPayloadBuilder()
        builder.add(code.value)
        builder.add(request.requestCounter, 4)
        builder.add(request.panLength)
        // FS separators restore the field boundaries that the request parser split on with
        // readUntilByte.
        builder.fs()
        builder.add(request.panLeadingDigitsFromMessage)
        builder.fs()
        builder.add(request.panTrailingDigits)
        return UppMessage(UppMessageId.DYNAMIC_MANUAL_ENTRY, builder.build())
    }
}
