package com.valrefen.poilib.keys;

import java.nio.charset.StandardCharsets;

/**
 * Session keys as they are stored ("macKey,pinKey,fieldKey"), and the block the device MACs so
 * that the stored keys can be checked when they are read back.
 */
final class PersistedKeyMacData {
    final String keyString;
    final byte[] macBlock;

    PersistedKeyMacData(final KeyData keyData) {
        keyString = String.format("%s,%s,%s", keyData.getMacKey(), keyData.getPinKey(), keyData.getFieldKey());
        macBlock = keyString.getBytes(StandardCharsets.US_ASCII);
    }
}
