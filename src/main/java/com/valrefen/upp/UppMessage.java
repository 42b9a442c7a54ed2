package com.valrefen.upp;

import com.valrefen.poilib.util.ImmutableByteBuffer;

/**
 * One UPP message: its id and the data between the "NN." header and ETX.
 */
public class UppMessage {
    private final UppMessageId id;
    private final ImmutableByteBuffer data;

    public UppMessage(final UppMessageId id, final ImmutableByteBuffer data) {
        this.id = id;
        this.data = data;
    }

    public UppMessage(final UppMessageId id, final byte[] data) {
        this(id, ImmutableByteBuffer.create(data));
    }

    public UppMessageId getId() {
        return id;
    }

    public ImmutableByteBuffer getData() {
        return data;
    }

    /**
     * The first data byte, usually the status; -1 when the message has no data.
     */
    public int getFirstByte() {
        return data.size() > 0 ? data.get(0) : -1;
    }

    @Override
    public String toString() {
        return id.name() + " " + id + data.parseAsString(UppConstants.UPP_CHARSET);
    }
}
