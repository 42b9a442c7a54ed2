// Stand-in for a RAM payment device (no device here): the device end of the USB serial link.
package com.valrefen.ramdevice;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

/**
 * The device end of the RAM serial framing: frames from the driver (STX, escaped length, sequence,
 * message, LRC, ETX) are acknowledged (ACK1 for an odd sequence, ACK0 otherwise) and handed to the
 * SimulatedRamDevice; its replies go back framed the same way. Bytes 0x00-0x07 travel as 0x07
 * followed by the byte + 0x20.
 */
public class RamSerialLink implements SimulatedRamDevice.Host {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ESCAPE = 0x07;
    private static final byte SEQUENCE_ODD = (byte) 0xFB;
    private static final byte SEQUENCE_EVEN = (byte) 0xFA;

    private final Consumer<byte[]> toDriver;
    private final SimulatedRamDevice device;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private boolean escaped;
    private byte sendSequence = SEQUENCE_ODD;

    public RamSerialLink(Consumer<byte[]> toDriver) {
        this.toDriver = toDriver;
        this.device = new SimulatedRamDevice(this);
    }

    public SimulatedRamDevice getDevice() {
        return device;
    }

    /** Bytes the driver wrote. */
    public void fromDriver(byte[] bytes, int length) {
        for (int i = 0; i < length; i++) {
            byte b = bytes[i];
            if (!inFrame) {
                // ACKs and NAKs for the device's own frames need no answer
                if (b == STX) {
                    inFrame = true;
                    escaped = false;
                    frame.reset();
                }
            } else if (b == ETX) {
                inFrame = false;
                receivedFrame(frame.toByteArray());
            } else if (b == ESCAPE) {
                escaped = true;
            } else if (b == STX) {
                frame.reset();
            } else {
                frame.write(escaped ? b - 0x20 : b);
                escaped = false;
            }
        }
    }

    private void receivedFrame(byte[] bytes) {
        int lrc = STX;
        for (byte b : bytes) {
            lrc ^= b;
        }
        if (bytes.length < 4 || lrc != 0) {
            toDriver.accept(new byte[] {0x15});
            return;
        }
        byte sequence = bytes[2];
        toDriver.accept(new byte[] {(byte) (sequence == SEQUENCE_ODD ? 0x05 : 0x06)});
        if (sequence == (byte) 0xFE) {
            sendSequence = SEQUENCE_ODD;
        }
        byte[] message = new byte[bytes.length - 4];
        System.arraycopy(bytes, 3, message, 0, message.length);
        device.handle(message);
    }

    @Override
    public synchronized void send(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        int length = payload.length + 2;
        byte lrc = STX;
        lrc = add(out, (byte) (length >> 8), lrc);
        lrc = add(out, (byte) length, lrc);
        lrc = add(out, sendSequence, lrc);
        for (byte b : payload) {
            lrc = add(out, b, lrc);
        }
        add(out, lrc, lrc);
        out.write(ETX);
        sendSequence = sendSequence == SEQUENCE_ODD ? SEQUENCE_EVEN : SEQUENCE_ODD;
        toDriver.accept(out.toByteArray());
    }

    private static byte add(ByteArrayOutputStream out, byte b, byte lrc) {
        if (b >= 0 && b < 8) {
            out.write(ESCAPE);
            out.write(b + 0x20);
        } else {
            out.write(b);
        }
        return (byte) (lrc ^ b);
    }
}
