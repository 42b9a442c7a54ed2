package com.valrefen.poilib.util;

import java.nio.charset.Charset;

/**
 * Reads a byte buffer front to back: fixed-size fields, ASCII numbers and fields ending in a
 * separator byte.
 */
public final class ByteScanner {

    private final ImmutableByteBuffer buffer;
    private final Charset charset;
    private int position;

    public ByteScanner(final ImmutableByteBuffer buffer, final Charset charset) {
        this.buffer = buffer;
        this.charset = charset;
    }

    public ByteScanner(final byte[] bytes, final Charset charset) {
        this(ImmutableByteBuffer.create(bytes), charset);
    }

    public boolean hasReadAll() {
        return position >= buffer.size();
    }

    /**
     * @return the number of bytes not read yet
     */
    public int count() {
        return buffer.size() - position;
    }

    public void reset() {
        position = 0;
    }

    public void skipBytes(final int count) {
        readBytes(count);
    }

    public byte readByte() {
        return buffer.get(position++);
    }

    /**
     * @throws IndexOutOfBoundsException when fewer bytes are left
     */
    public ImmutableByteBuffer readBytes(final int count) {
        final ImmutableByteBuffer result = buffer.slice(position, count);
        position += count;
        return result;
    }

    public String readString(final int count) {
        return readBytes(count).parseAsString(charset);
    }

    /**
     * Reads count ASCII digits as a decimal number, e.g. "07" gives 7.
     */
    public int readInt(final int count) {
        return Integer.parseInt(readString(count).trim());
    }

    /**
     * Reads up to the separator and steps over it; the separator is not part of the result.
     *
     * @throws IndexOutOfBoundsException when the separator does not follow
     */
    public ImmutableByteBuffer readUntilByte(final byte separator) {
        final int end = buffer.indexOf(separator, position);
        if (end < 0) {
            throw new IndexOutOfBoundsException("Separator " + separator + " not found after " + position);
        }
        final ImmutableByteBuffer result = buffer.slice(position, end - position);
        position = end + 1;
        return result;
    }

    /**
     * Like readUntilByte, but gives the rest of the buffer when no separator follows.
     */
    public ImmutableByteBuffer readUntilByteOrRest(final byte separator) {
        if (buffer.indexOf(separator, position) < 0) {
            return readRestAsBuffer();
        }
        return readUntilByte(separator);
    }

    public ImmutableByteBuffer readRestAsBuffer() {
        return readBytes(count());
    }

    public String readRestAsString() {
        return readRestAsBuffer().parseAsString(charset);
    }
}
