package com.valrefen.poilib.util;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A read-only view of a byte array range. Slices share the array; create copies its input.
 */
public final class ImmutableByteBuffer implements Iterable<Byte> {

    private final byte[] data;
    private final int offset;
    private final int length;

    private ImmutableByteBuffer(final byte[] data, final int offset, final int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public static ImmutableByteBuffer create(final byte[] data) {
        return new ImmutableByteBuffer(data.clone(), 0, data.length);
    }

    public static ImmutableByteBuffer create(final byte[] data, final int offset, final int length) {
        checkRange(data.length, offset, length);
        return new ImmutableByteBuffer(Arrays.copyOfRange(data, offset, offset + length), 0, length);
    }

    public static ImmutableByteBuffer create(final String text, final Charset charset) {
        final byte[] bytes = text.getBytes(charset);
        return new ImmutableByteBuffer(bytes, 0, bytes.length);
    }

    private static void checkRange(final int size, final int offset, final int length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IndexOutOfBoundsException(
                    "Range " + offset + "+" + length + " is outside a buffer of " + size);
        }
    }

    public int size() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public byte get(final int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("Index " + index + " is outside a buffer of " + length);
        }
        return data[offset + index];
    }

    /**
     * @return the bytes from offset on, sharing this buffer's storage
     */
    public ImmutableByteBuffer slice(final int offset, final int length) {
        checkRange(this.length, offset, length);
        return new ImmutableByteBuffer(data, this.offset + offset, length);
    }

    /**
     * @return the bytes from offset to the end
     */
    public ImmutableByteBuffer slice(final int offset) {
        return slice(offset, length - offset);
    }

    /**
     * @return the bytes from offset up to (not including) the first terminator after it, or to
     * the end when there is none
     */
    public ImmutableByteBuffer sliceUntilOrRest(final int offset, final byte terminator) {
        final int end = indexOf(terminator, offset);
        return slice(offset, (end < 0 ? length : end) - offset);
    }

    /**
     * @return the index of the first occurrence of the byte at or after from, or -1
     */
    public int indexOf(final byte value, final int from) {
        for (int i = Math.max(from, 0); i < length; i++) {
            if (data[offset + i] == value) {
                return i;
            }
        }
        return -1;
    }

    public byte[] toArray() {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public boolean equalsBytes(final byte[] other) {
        return other != null && Arrays.equals(toArray(), other);
    }

    public String parseAsString(final Charset charset) {
        return new String(data, offset, length, charset);
    }

    /**
     * Parses ASCII decimal digits at the given range, e.g. "0042" gives 42.
     *
     * @throws NumberFormatException when the range holds anything but digits
     */
    public int parseAsciiInt(final int offset, final int length) {
        checkRange(this.length, offset, length);
        return Integer.parseInt(new String(data, this.offset + offset, length,
                java.nio.charset.StandardCharsets.US_ASCII));
    }

    @Override
    public Iterator<Byte> iterator() {
        return new Iterator<Byte>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < length;
            }

            @Override
            public Byte next() {
                if (index >= length) {
                    throw new NoSuchElementException();
                }
                return data[offset + index++];
            }
        };
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ImmutableByteBuffer && equalsBytes(((ImmutableByteBuffer) other).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toArray());
    }

    @Override
    public String toString() {
        return Hex.encode(data, offset, length);
    }
}
