/*
 * Stand-in for a UPP payment device (PIN pad), the far end of the channel the UPP driver talks
 * to. No device can be attached here, so this plain stand-in listens on 127.0.0.1, speaks the
 * driver's framing (STX, "NN.", data, ETX, LRC; ACK and NAK bytes) and answers each request from
 * its own configuration, variables and files, so that the driver's own code runs. A card is
 * presented by the caller; chip cards go through a short EMV exchange ending in the device's
 * confirmation of the host answer. It does no cryptography: card data is handed over as given.
 */
package com.valrefen.uppdevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UppDeviceStandIn implements Closeable {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x06;
    private static final String FS = "\u001c";
    private static final String GS = "\u001d";

    private final Map<String, String> config = new HashMap<>();
    private final Map<Integer, String> variables = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private Socket socket;
    private OutputStream out;
    private volatile boolean running;

    private String presentedCard;
    private boolean waitingForCard;
    private String cardReadId;
    private String emvTags;

    /**
     * A UPP application with OnGuard encryption, a swipe and chip reader, English only.
     */
    public UppDeviceStandIn() {
        setVariable(100, "Unified Payment Platform");
        setVariable(802, "PROFILE1");
        setVariable(810, "KSN_0=FFFF9876543210E00001\nKSN_4=FFFF9876543210E00002\nKCV_M0=1A2B3C");
        setConfig(91, 1, "2");          // encryption method: OnGuard
        setConfig(19, 1, "0");          // contactless mode: off
        setConfig(19, 2, "1");          // EMV enabled
        final String cardConfig = "100000000000000000000000";
        for (int i = 1; i <= 4; i++) {
            setConfig(11, i, cardConfig);
        }
        setConfig(1, 1, "826");         // terminal country
        setConfig(1, 2, "1");           // default language
        setConfig(1, 3, "1");           // language count
        setConfig(1, 4, "0");           // UTF-8 encoding
        setConfig(30, 1, "0");          // bad read limits
        setConfig(30, 2, "0");          // display enter card
        setConfig(7, 1, "0");           // offline advertising
        setConfig(7, 2, "0");           // barcode device type
        setConfig(19, 3, "0");          // Interac
        setConfig(19, 4, "0");          // external AID selection
        setConfig(19, 5, "0");          // quick chip
        setConfig(91, 2, "1");          // PIN encryption key index
        setConfig(7, 4, "1");           // on demand mode
        for (int i = 1; i <= 32; i++) {
            setConfig(20, i, "");
        }
    }

    public void setConfig(final int group, final int index, final String value) {
        config.put(group + ":" + index, value);
    }

    public String getConfig(final int group, final int index) {
        return config.get(group + ":" + index);
    }

    public void setVariable(final int id, final String value) {
        variables.put(id, value);
    }

    public void putFile(final String path, final byte[] contents) {
        files.put(path, contents);
    }

    /**
     * Every message the driver sent, as "NN.data" text, in order.
     */
    public List<String> getReceivedMessages() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }

    /**
     * Listens on 127.0.0.1 and serves one connection.
     *
     * @return the port
     */
    public int start() throws IOException {
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        running = true;
        final Thread thread = new Thread(this::serve, "UppDeviceStandIn");
        thread.setDaemon(true);
        thread.start();
        return serverSocket.getLocalPort();
    }

    /**
     * Swipes a card: its track 1 and track 2 as OnGuard would hand them over, e.g. track 2
     * "4761739001010010=2512101".
     */
    public synchronized void swipe(final String track1, final String track2) throws IOException {
        // A UPP application puts two more fields before the card data; RBA does not.
        final String leadingFields = "Retail Base".equalsIgnoreCase(variables.get(100)) ? "" : FS + FS;
        presentedCard = "0M" + leadingFields + cardData(track1, track2);
        answerCardRead();
    }

    /**
     * Inserts a chip card; its EMV data then carries this track 2 and AID.
     */
    public synchronized void insertChip(final String track2, final String aid) throws IOException {
        presentedCard = "0S";
        setCard(track2, aid);
        answerCardRead();
    }

    private void setCard(final String track2, final String aid) {
        emvTags = String.join(FS, tag(0x4F, hex(aid)), tag(0x84, hex(aid)),
                tag(0xFF1F, hex(toHex(cardData("", track2)))), tag(0x5F20, ascii("CARD HOLDER")),
                tag(0x5F36, hex("02")), tag(0x9F0B, ascii("CARD HOLDER")), tag(0x9F07, hex("FF00")),
                tag(0x9F1E, ascii("12345678")), tag(0x5F30, hex("0201")));
    }

    /**
     * Taps a contactless card: the read answer is followed at once by the card's authorization
     * request for the amount last shown.
     */
    public synchronized void tap(final String track2, final String aid) throws IOException {
        setCard(track2, aid);
        presentedCard = "0E";
        tapped = true;
        answerCardRead();
    }

    /**
     * Takes the chip card out: the device reports the card status.
     */
    public synchronized void removeCard() throws IOException {
        emvTags = null;
        send("09", "0");
    }

    /**
     * Presses a button of the form on screen, e.g. '2' for its second button.
     */
    public synchronized void pressButton(final char button) throws IOException {
        send("24", "0" + button);
    }

    private static String cardData(final String track1, final String track2) {
        final String pan = track2.substring(0, track2.indexOf('='));
        return track1 + FS + track2 + FS + "1" + FS + "FFFF9876543210E00003" + FS + "0A1B2C3D" + FS
                + "00112233445566778899AABBCCDDEEFF" + FS + pan.length();
    }

    private void serve() {
        try {
            socket = serverSocket.accept();
            synchronized (this) {
                out = socket.getOutputStream();
            }
            readFrames(socket.getInputStream());
        } catch (IOException e) {
            running = false;
        }
    }

    private void readFrames(final InputStream in) throws IOException {
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame = false;
        boolean expectLrc = false;
        int b;
        while (running && (b = in.read()) >= 0) {
            if (expectLrc) {
                expectLrc = false;
                inFrame = false;
                final byte[] bytes = frame.toByteArray();
                byte lrc = 0;
                for (int i = 1; i < bytes.length; i++) {
                    lrc ^= bytes[i];
                }
                synchronized (this) {
                    if (lrc != (byte) b) {
                        out.write(0x15);
                        continue;
                    }
                    out.write(ACK);
                    out.flush();
                    handle(new String(bytes, 1, bytes.length - 2, StandardCharsets.ISO_8859_1));
                }
            } else if (b == STX) {
                frame.reset();
                frame.write(b);
                inFrame = true;
            } else if (inFrame) {
                frame.write(b);
                expectLrc = b == ETX;
            }
            // ACK and NAK from the driver need no answer.
        }
    }

    private void send(final String id, final String data) throws IOException {
        final byte[] body = (id + "." + data).getBytes(StandardCharsets.ISO_8859_1);
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write(body, 0, body.length);
        frame.write(ETX);
        byte lrc = ETX;
        for (final byte b : body) {
            lrc ^= b;
        }
        frame.write(lrc);
        out.write(frame.toByteArray());
        out.flush();
    }

    private void handle(final String message) throws IOException {
        received.add(message);
        final String id = message.substring(0, 2);
        final String data = message.substring(3);
        switch (id) {
            case "00":  // offline
                send("00", "0");
                break;
            case "29":  // variable read
                handleVariableRead(Integer.parseInt(data.trim()));
                break;
            case "28":  // variable write
                variables.put(Integer.parseInt(data.substring(1, 8)), data.substring(8));
                send("28", "2" + data.substring(1, 8));
                break;
            case "61":  // config read
                handleConfigRead(data);
                break;
            case "60":  // config write
                for (final String element : data.split(FS)) {
                    final String[] parts = element.split(GS, -1);
                    setConfig(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2]);
                }
                send("60", "0");
                break;
            case "62":  // file write: find, install or a chunk
                send("62", data.startsWith("F") && !files.containsKey(data.substring(1)) ? "1" : "0");
                break;
            case "65":  // get file contents
                handleGetFile(data);
                break;
            case "08":  // health check
                send("08", String.join(FS, "0", "0", "0", "0", "0", "1", "UPPSTANDIN", "12345678",
                        "OS1", "6.80.1", "EFTP1", "SEC1", "TDA1", "EFTL1", "512", "1024", "010124",
                        "CPEM1", "OK", "UPP", "STANDIN", "DIG1", "12345678", "PCI5", "NO"));
                break;
            case "07":  // unit data
                send("07", String.join(FS, "STANDIN", "Lane/3000", "INJ1234", "512", "1024", "DIG1",
                        "SEC1", "OS1", "6.80.1", "EFTL1", "EFTP1", "100", "0", "12345678", "K", "E",
                        "D", "X3", "X2", "P3", "A", "V", "I", "1", "PCI5", "J", "U"));
                break;
            case "23":  // card read
            case "41":
                cardReadId = id;
                waitingForCard = true;
                answerCardRead();
                break;
            case "33":  // EMV
                handleEmv(data);
                break;
            case "04":  // payment type
            case "76":  // P2PE enable
            case "94":  // barcode module
                send(id, "0");
                break;
            case "20":  // signature: one short stroke
                send("20", "0`!\";  )p");
                break;
            case "44":  // VAS: supported, no passes to read
                send("44", "60");
                break;
            case "13":  // amount
                lastAmount = data;
                if (emvTags != null && waitingForAuthRequest) {
                    waitingForAuthRequest = false;
                    send("33", "03.0000" + FS + emvTags + FS
                            + tag(0x9F02, hex(String.format(Locale.US, "%012d", Long.parseLong(data)))));
                }
                break;
            default:
                // Forms, soft resets, heartbeats and the like need no answer.
                break;
        }
    }

    private boolean waitingForAuthRequest;
    private boolean tapped;
    private String lastAmount = "0";

    private void answerCardRead() throws IOException {
        if (waitingForCard && presentedCard != null && out != null) {
            waitingForCard = false;
            send(cardReadId, presentedCard);
            presentedCard = null;
            if (tapped) {
                tapped = false;
                send("33", "03.0000" + FS + emvTags + FS
                        + tag(0x9F02, hex(String.format(Locale.US, "%012d", Long.parseLong(lastAmount)))));
            }
        }
    }

    private void handleVariableRead(final int variableId) throws IOException {
        final String paddedId = String.format(Locale.US, "%07d", variableId);
        if (variableId == 203) {
            send("29", "2" + paddedId + new SimpleDateFormat("MMddyy", Locale.US).format(new Date()));
        } else if (variables.containsKey(variableId)) {
            send("29", "2" + paddedId + variables.get(variableId));
        } else {
            send("29", "5" + paddedId);
        }
    }

    private void handleConfigRead(final String data) throws IOException {
        final StringBuilder answer = new StringBuilder("0");
        for (final String element : data.split(FS)) {
            final String[] parts = element.split(GS);
            final int group = Integer.parseInt(parts[0]);
            final int index = Integer.parseInt(parts[1]);
            final String value = getConfig(group, index);
            if (value != null) {
                answer.append(FS).append(parts[0]).append(GS).append(parts[1]).append(GS).append(value);
            }
        }
        send("61", answer.toString());
    }

    private void handleGetFile(final String data) throws IOException {
        final boolean base64 = data.charAt(0) == '1';
        final int offset = Integer.parseInt(data.substring(1, 9));
        final String path = data.substring(10);
        final byte[] contents = files.get(path);
        if (contents == null) {
            send("65", "1");
            return;
        }
        final int length = Math.min(512, contents.length - offset);
        final byte[] chunk = new byte[Math.max(0, length)];
        System.arraycopy(contents, offset, chunk, 0, chunk.length);
        final String text = base64 ? java.util.Base64.getEncoder().encodeToString(chunk)
                : new String(chunk, StandardCharsets.ISO_8859_1);
        send("65", "0" + FS + String.format(Locale.US, "%08d", contents.length) + FS + text);
    }

    /**
     * Start (00) gives the card's data (02); the amount then brings its authorization request
     * (03); the host answer (04) is confirmed (05) with 'A' for an approval code "00", else 'D'.
     */
    private void handleEmv(final String data) throws IOException {
        final String subcommand = data.substring(0, 2);
        switch (subcommand) {
            case "00":
                if (emvTags != null) {
                    send("33", "02.0000" + FS + emvTags);
                    waitingForAuthRequest = true;
                }
                break;
            case "04":
                final boolean approved = data.contains(tag(0x8A, ascii("00")));
                send("33", "05.0000" + FS + emvTags + FS + tag(0x1003, ascii(approved ? "A" : "D")));
                break;
            default:
                send("33", subcommand + ".0000" + FS);
                break;
        }
    }

    private static String tag(final int id, final String typedValue) {
        final int length = typedValue.charAt(0) == 'h' ? (typedValue.length() - 1) / 2 : typedValue.length() - 1;
        return "T" + Integer.toHexString(id).toUpperCase(Locale.US) + ":" + String.format(Locale.US, "%04d", length)
                + ":" + typedValue;
    }

    private static String hex(final String hexValue) {
        return "h" + hexValue;
    }

    private static String toHex(final String text) {
        final StringBuilder builder = new StringBuilder();
        for (final byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            builder.append(String.format(Locale.US, "%02X", b));
        }
        return builder.toString();
    }

    private static String ascii(final String text) {
        return "a" + text;
    }

    @Override
    public void close() throws IOException {
        running = false;
        if (socket != null) {
            socket.close();
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
    }
}
