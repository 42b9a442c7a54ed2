package com.valrefen.poilib.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a file's bytes on unchanged (all eight bits of each byte) while counting how much of
 * the original stream has been read.
 */
public class EightBitEncodingStream extends InputStream {

    private final InputStream source;
    private final long size;
    private long bytesRead;

    public EightBitEncodingStream(final InputStream source, final long size) {
        this.source = source;
        this.size = size;
    }

    @Override
    public int read() throws IOException {
        if (!hasMore()) {
            return -1;
        }
        final int value = source.read();
        if (value < 0) {
            bytesRead = size;
        } else {
            bytesRead++;
        }
        return value;
    }

    public boolean hasMore() {
        return bytesRead < size;
    }

    public long bytesReadFromOriginalStream() {
        return bytesRead;
    }

    public long originalStreamSize() {
        return size;
    }
}
