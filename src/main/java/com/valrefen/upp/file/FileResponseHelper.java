package com.valrefen.upp.file;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;

/**
 * Checks the device's answer to a FILE_WRITE chunk: the id and a first byte of '0'.
 */
public final class FileResponseHelper {
    private FileResponseHelper() { }

    public static void validateResponse(final UppMessage message) throws PoiLibFailureException {
        if (message.getId() != UppMessageId.FILE_WRITE) {
            throw new PoiLibFailureException("Expected FILE_WRITE response but got " + message.getId().name(), 3121);
        }
        if (message.getFirstByte() != '0') {
            throw new PoiLibFailureException("File write failed with status " + message.getFirstByte(), 3121);
        }
    }
}
