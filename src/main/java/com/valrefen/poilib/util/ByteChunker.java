package com.valrefen.poilib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Cuts a stream into chunks of at most chunkSize bytes.
 */
public class ByteChunker {

    private final int chunkSize;
    private final InputStream input;
    private long bytesRead;

    public ByteChunker(final int chunkSize, final InputStream input) {
        this.chunkSize = chunkSize;
        this.input = input;
    }

    /**
     * @return the next chunk; shorter than chunkSize only at the end, empty once all is read
     */
    public ImmutableByteBuffer getNextChunk() {
        final byte[] chunk = new byte[chunkSize];
        int filled = 0;
        try {
            while (filled < chunkSize) {
                final int count = input.read(chunk, filled, chunkSize - filled);
                if (count < 0) {
                    break;
                }
                filled += count;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bytesRead += filled;
        return ImmutableByteBuffer.create(chunk, 0, filled);
    }

    public long getBytesRead() {
        return bytesRead;
    }
}
