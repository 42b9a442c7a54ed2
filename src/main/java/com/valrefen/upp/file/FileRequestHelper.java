package com.valrefen.upp.file;

import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

/**
 * Builds FILE_WRITE messages. A chunk is its type digit (0 single, 1 first, 2 intermediate,
 * 3 last), its segment number as 4 digits, the unpack flag, the target name, FS and the data.
 * 'F' finds a file, 'I' installs one (ARC) and '9' aborts the write under way.
 */
public final class FileRequestHelper {
    public static final byte[] ABORT_PAYLOAD = {'9'};

    private FileRequestHelper() { }

    public static byte[] createFileWritePayload(final int fileMessageType, final int segmentNumber,
                                                final ImmutableByteBuffer chunk,
                                                final UppFileWriteOptions options) {
        return new UppPayloadBuilder()
                .add(fileMessageType)
                .add(segmentNumber % 10000, 4)
                .add(options.isUnpack() ? "1" : "0")
                .add(options.getFileName())
                .fs()
                .add(chunk.toArray())
                .build();
    }

    /**
     * The answer's first byte is '0' when the file exists.
     */
    public static UppMessage createFindFileMessage(final String path) {
        return new UppMessage(UppMessageId.FILE_WRITE, new UppPayloadBuilder().add("F").add(path).build());
    }

    public static UppMessage createArcInstallFileMessage(final String filename) {
        return new UppMessage(UppMessageId.FILE_WRITE, new UppPayloadBuilder().add("I").add(filename).build());
    }
}
