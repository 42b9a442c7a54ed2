/*
 * Appends bytes to an internal array that grows on demand; size counts the bytes in use, and
 * toArray or toImmutableByteBuffer copy out exactly that many.
 */
package com.valrefen.poilib.util;

import java.util.Arrays;

/**
 * A growing byte array.
 */
public final class ByteBuilder {

    private byte[] buffer;
    private int size;

    public ByteBuilder() {
        this(64);
    }

    public ByteBuilder(final int capacity) {
        // A capacity of zero or less still gets a one-byte array, so the doubling in
        // ensureCapacity never stays at zero.
        buffer = new byte[Math.max(capacity, 1)];
    }

    private void ensureCapacity(final int extra) {
        if (size + extra > buffer.length) {
            // Grows to double the length or to exactly what is needed, whichever is larger: 64
            // bytes in use plus 100 more gives max(128, 164) = 164.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + extra));
        }
    }

    public ByteBuilder add(final byte value) {
        ensureCapacity(1);
        buffer[size++] = value;
        return this;
    }

    public ByteBuilder add(final byte[] values) {
        return add(values, 0, values.length);
    }

    public ByteBuilder add(final byte[] values, final int offset, final int length) {
        ensureCapacity(length);
        System.arraycopy(values, offset, buffer, size, length);
        size += length;
        return this;
    }

    public ByteBuilder add(final ImmutableByteBuffer values) {
        return add(values.toArray());
    }

    public int size() {
        return size;
    }

    public void clear() {
        // Only resets the count; the array keeps its length and old bytes, which later adds
        // overwrite.
        size = 0;
    }

    public byte[] toArray() {
        return Arrays.copyOf(buffer, size);
    }

    public ImmutableByteBuffer toImmutableByteBuffer() {
        return ImmutableByteBuffer.create(buffer, 0, size);
    }
}
