/*
 * Checks at startup that a PIN key and a card key can be read from the CTOS key store, logging
 * each key's set, index, type and attribute as hex. It returns false at the first key that cannot
 * be read and true only when both succeed.
 */
package com.valrefen.castles.comm.initialization

import CTOS.CtKMS2Key
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.logger.Logger

class KeyInfoRetriever(
    private val castlesConfigManager: CastlesConfigManager,
) {
    fun checkInjectedKeys(logger: Logger): Boolean {
        try {
            // The PIN key index comes from configuration; the card key uses the fixed index below.
            val kms2Key = CtKMS2Key(PIN_KEY_SET, castlesConfigManager.get().pinKeyIndexInt)
            logger.d("PinKeySet = ${String.format("%04X", kms2Key.keySet)}")
            logger.d("PinKeyIndex = ${String.format("%04X", kms2Key.keyIndex)}")
            logger.d("PinKeyType = ${String.format("0x%02X", kms2Key.keyType)}")
            logger.d("PinKeyAttribute = ${String.format("%08X", kms2Key.keyAttribute)}")
        }
        catch (e: Exception) {
            logger.e("Failed to retrieve PinKeySet = ${String.format("%04X", PIN_KEY_SET)} : " +
                    "PinKeyIndex = ${String.format("%04X", castlesConfigManager.get().pinKeyIndexInt)}")
            // Returning here means the card key is never checked once the PIN key fails.
            return false
        }

        try {
            val kms2Key = CtKMS2Key(CARD_KEY_SET, CARD_INDEX)
            logger.d("CardKeySet = ${String.format("%04X", kms2Key.keySet)}")
            logger.d("CardKeyIndex = ${String.format("%04X", kms2Key.keyIndex)}")
            logger.d("CardKeyType = ${String.format("0x%02X", kms2Key.keyType)}")
            logger.d("CardKeyAttribute = ${String.format("%08X", kms2Key.keyAttribute)}")
            return true
        }
        catch (e: Exception) {
            logger.e("Failed to retrieve CardKeySet = ${String.format("%04X", CARD_KEY_SET)} : " +
                    "CardIndex = ${String.format("%04X", CARD_INDEX)}")
            return false
        }
    }

    companion object {
        /**
         * The PIN and card keys share this key set and differ only by index; MsrInitializer
         * encrypts track data with the same set and index 26.
         */
        private const val PIN_KEY_SET = 0xC001
        private const val CARD_KEY_SET = 0xC001
        private const val CARD_INDEX = 26
    }
}
