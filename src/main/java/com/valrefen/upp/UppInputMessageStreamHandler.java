/*
 * Gives the base handler its raw reads from an InputStream: each read fills readBuffer from index
 * 0, and closing the handler closes the stream.
 */
package com.valrefen.upp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads UPP frames from a stream, such as a socket's.
 */
public class UppInputMessageStreamHandler extends UppInputMessageHandler {
    private final InputStream in;

    public UppInputMessageStreamHandler(final InputStream in, final UppMessageDebugLogger messageDebugLogger) {
        super(messageDebugLogger);
        this.in = in;
    }

    @Override
    protected int readIntoBuffer() throws IOException {
        // At end of stream the -1 is passed through, and the base read loop reports it as an
        // error.
        return in.read(readBuffer);
    }

    @Override
    protected void closeInternal() throws IOException {
        in.close();
    }
}
