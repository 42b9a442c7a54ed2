package com.valrefen.upp.file;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppPayloadBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.Base64;

/**
 * Reads one device file in chunks with GET_FILE_CONTENTS. A request is the Base64 flag ('1' or
 * '0'), the offset as 8 digits, FS and the path. An answer is a status character ('0' read,
 * '1' no such file, '2' not sendable as plain text), FS, the file size as 8 digits, FS and the
 * chunk, Base64-encoded when asked for.
 */
public class FileContentsHelper {
    private static final String HOST_PREFIX = "HOST/";

    private final String filename;
    private final boolean addHostPrefix;
    private final boolean convertToBase64;
    private final Logger logger;
    private final ByteArrayOutputStream contents = new ByteArrayOutputStream();

    /**
     * The device could not send the file as plain text; it may be read again as Base64.
     */
    public static class Base64ConversionException extends PoiLibFailureException {
        Base64ConversionException(final String message) {
            super(message);
        }
    }

    public FileContentsHelper(final String filename, final boolean addHostPrefix,
                              final boolean convertToBase64, final Logger logger) {
        this.filename = filename;
        this.addHostPrefix = addHostPrefix;
        this.convertToBase64 = convertToBase64;
        this.logger = logger;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isAddHostPrefix() {
        return addHostPrefix;
    }

    public boolean isConvertToBase64() {
        return convertToBase64;
    }

    public byte[] getNextRequestMessagePayload() {
        return new UppPayloadBuilder()
                .add(convertToBase64 ? "1" : "0")
                .add(contents.size(), 8)
                .fs()
                .add(addHostPrefix ? HOST_PREFIX + filename : filename)
                .build();
    }

    /**
     * Takes in one answer.
     *
     * @return true once the whole file has been read.
     */
    public boolean parseResponseMessage(final UppMessage message) throws PoiLibFailureException {
        final String payload = message.getData().parseAsString(UppConstants.UPP_CHARSET);
        final String[] fields = payload.split("\u001c", 3);
        switch (fields[0]) {
            case "0":
                break;
            case "1":
                throw new PoiLibFailureException("File not found: " + filename, new FileNotFoundException(filename));
            case "2":
                throw new Base64ConversionException("File cannot be read as text: " + filename);
            default:
                throw new PoiLibFailureException("Unexpected file read status: " + fields[0]);
        }
        if (fields.length < 3) {
            throw new PoiLibFailureException("Malformed file read response for " + filename);
        }
        final int size;
        try {
            size = Integer.parseInt(fields[1]);
        } catch (NumberFormatException e) {
            throw new PoiLibFailureException("Malformed file size for " + filename, e);
        }
        // The chunk is the rest of the raw data after the second FS.
        final byte[] data = message.getData().toArray();
        final int chunkStart = fields[0].length() + fields[1].length() + 2;
        byte[] chunk = new byte[data.length - chunkStart];
        System.arraycopy(data, chunkStart, chunk, 0, chunk.length);
        if (convertToBase64) {
            try {
                chunk = Base64.getDecoder().decode(chunk);
            } catch (IllegalArgumentException e) {
                throw new PoiLibFailureException("Invalid Base64 data in " + filename, e);
            }
        }
        contents.write(chunk, 0, chunk.length);
        logger.d(String.format(UppConstants.UPP_LOCALE, "Read %d of %d bytes of %s", contents.size(), size, filename));
        // An empty chunk before the end would ask for the same offset forever.
        if (chunk.length == 0 && contents.size() < size) {
            throw new PoiLibFailureException("Device sent no data for " + filename);
        }
        return contents.size() >= size;
    }

    public byte[] getFinalResponse() {
        return contents.toByteArray();
    }
}
