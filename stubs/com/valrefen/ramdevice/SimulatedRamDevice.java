// Stand-in for a RAM payment device (no device here): answers the RAM driver's messages at its
// USB serial or IP link (RamSerialLink, RamTcpDevice).
package com.valrefen.ramdevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * A simulated RAM device. It takes one message at a time ([FF, instruction, sub, option, ...]) and
 * answers through its Host: a reply is the reply data followed by a two-byte result code, a data
 * file reply is [80 ED, result, data]. It keeps a small file system (with an EMV.INI), the data
 * object lists it is configured with, and reads a presented SimulatedRamCard: swipe, chip (online
 * authorisation, then the card's decision on the host's answer) or tap.
 */
public class SimulatedRamDevice {
    /** Where the device's replies go: the link to the driver. */
    public interface Host {
        void send(byte[] payload);
    }

    // result codes (shared with com.valrefen.ram.RamMessageConstants)
    static final int SUCCESS = 0x0000;
    static final int TIMEOUT = 0x0001;
    static final int POS_CANCELED = 0x0003;
    static final int COMMAND_NOT_VALID = 0x0005;
    static final int CARD_REMOVED = 0x000A;
    static final int PROGRESS_CHIP_INSERTED = 0x0101;
    static final int FILE_HAS_MORE_DATA = 0x0001;
    static final int FILE_NOT_FOUND = 0x0003;
    private static final int FILE_CHUNK = 1024;
    private static final int[] VARIABLE_TAGS = {0x4F, 0x57, 0x84, 0x8E, 0x9F06, 0x9F10, 0x9F6B, 0x9F7C, 0xDF11};
    private static final int[] TEXT_TAGS = {0x50, 0x5F20, 0x9F12, 0x9F0B, 0x8A};

    private final Host host;
    private final Timer timer = new Timer("simulated-ram-device", true);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> readOffsets = new HashMap<>();
    private final Map<Integer, List<int[]>> dols = new HashMap<>();
    private final Map<Integer, byte[]> transaction = new LinkedHashMap<>();
    private long cardWaitMillis = 30000;
    private String displayText = "";
    private int transactionCounter;
    private int ksnCounter;

    private SimulatedRamCard card;
    private boolean waitingForCard;
    private TimerTask cardTimeout;

    public SimulatedRamDevice(Host host) {
        this.host = host;
        files.put("/HOST/EMV.INI", String.join("\r\n",
                "[AID:Defaults]",
                "0x9F1A=0826", "0x9F33=E0F8C8", "0x9F35=22", "0x9F39=05", "0x9F40=F000F0A001",
                "0x9F1C=3030303030303031", "0xDF65=000000010000", "0x5F2A=0826",
                "[AID:A0000000031010]",
                "0x9F06=A0000000031010", "0x9F1B=00000000", "0x9F8128=DC4000A800", "0x9F8129=0010000000",
                "0x9F812A=DC4004F800", "0x9F8124=9F3704", "0x9F8125=9F0206",
                "[AID:A0000000041010]",
                "0x9F06=A0000000041010", "0x9F1B=00000000", "0x9F8128=FC50BCA000", "0x9F8129=0000000000",
                "0x9F812A=FC50BCF800", "0x9F8124=9F3704", "0x9F8125=9F0206", "")
                .getBytes(StandardCharsets.US_ASCII));
    }

    // ---- the cardholder's side ----

    public synchronized void setCardWaitMillis(long millis) {
        cardWaitMillis = millis;
    }

    /** Swipes, inserts or taps a card; a transaction waiting for a card goes on with it. */
    public synchronized void presentCard(SimulatedRamCard presented) {
        card = presented;
        if (waitingForCard) {
            stopWaitingForCard();
            readCard();
        }
    }

    public synchronized void removeCard() {
        card = null;
    }

    public synchronized String getDisplayText() {
        return displayText;
    }

    public synchronized byte[] getFile(String path) {
        return files.get(path);
    }

    // ---- messages ----

    /** Handles one message from the driver. */
    public synchronized void handle(byte[] message) {
        if (message.length < 4) {
            // Initialize carries no instruction and is answered with an empty frame
            host.send(new byte[0]);
            return;
        }
        int ins = message[1] & 0xFF;
        int sub = message[2] & 0xFF;
        int option = message[3] & 0xFF;
        switch (ins) {
            case 0x00:
                reader(sub, option);
                break;
            case 0x04:
            case 0x05:
                if (ins == 0x05 && message.length > 7) {
                    displayText = new String(message, 7, message.length - 8, StandardCharsets.US_ASCII);
                } else if (ins == 0x04 && option == 4) {
                    displayText = "";
                }
                reply(SUCCESS);
                break;
            case 0x0B:
                cancelWait();
                break;
            case 0x80:
                dataFile(message);
                break;
            case 0x81: {
                int length = ((message[4] & 0xFF) << 8) | (message[5] & 0xFF);
                if (sub == 0x07) {
                    configureDol(option, Arrays.copyOfRange(message, 6, 6 + length));
                    reply(SUCCESS);
                } else {
                    emv(sub, tlvs(message, 6, length));
                }
                break;
            }
            case 0x84:
                if (sub == 0 && option == 0) {
                    reply(SUCCESS, ksn());
                } else {
                    reply(SUCCESS);
                }
                break;
            default:
                reply(SUCCESS);
        }
    }

    private void reader(int sub, int option) {
        switch (sub) {
            case 1:
                // version: fixed-width text fields, no contactless modules, security file version
                reply(SUCCESS, ascii(pad("RAMSM", 5) + pad("SIM0000001", 10) + pad("F001", 4) + pad("H1.0", 4)
                        + pad("S1.0", 4) + pad("SEC01.00.00", 11) + pad("A1B2", 4) + pad("EMV01.00.00", 11)
                        + pad("C3D4", 4) + pad("1.40.00", 7) + pad("1.40.00", 7) + pad("1.00.00", 7)
                        + pad("E5F6", 4) + "00" + pad("0001", 4)));
                break;
            case 2: {
                // capabilities: proximity cards over USB, LED and MSR; then NUL-terminated texts,
                // the fifth and sixth being the serial numbers
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x22);
                out.write(0x82);
                out.writeBytes(new byte[] {0x0F, 0, 0, 0, 0, 0});
                for (String text : new String[] {"RAM", "SIM", "EMV", "DFS", "SIM0000001", "0000000001"}) {
                    out.writeBytes(ascii(text));
                    out.write(0);
                }
                reply(SUCCESS, out.toByteArray());
                break;
            }
            default:
                reply(SUCCESS);
        }
    }

    // ---- data files ----

    private void dataFile(byte[] message) {
        int command = message[5] & 0xFF;
        String path = message.length > 7 ? new String(message, 6, message.length - 7, StandardCharsets.US_ASCII) : "";
        switch (command) {
            case 4: { // create: [path length][path][data length LE][data]
                int pathLength = message[6] & 0xFF;
                String name = new String(message, 7, pathLength, StandardCharsets.US_ASCII);
                int at = 7 + pathLength;
                int length = (message[at] & 0xFF) | ((message[at + 1] & 0xFF) << 8);
                files.put(name, Arrays.copyOfRange(message, at + 2, at + 2 + length));
                fileReply(SUCCESS, new byte[0]);
                break;
            }
            case 5: { // write block: [total length LE 4][path length][path][block length LE][block]
                int pathLength = message[10] & 0xFF;
                String name = new String(message, 11, pathLength, StandardCharsets.US_ASCII);
                int at = 11 + pathLength;
                int length = (message[at] & 0xFF) | ((message[at + 1] & 0xFF) << 8);
                int total = (message[6] & 0xFF) | ((message[7] & 0xFF) << 8) | ((message[8] & 0xFF) << 16);
                byte[] old = files.getOrDefault(name, new byte[0]);
                if (old.length >= total) {
                    old = new byte[0];
                }
                byte[] joined = Arrays.copyOf(old, old.length + length);
                System.arraycopy(message, at + 2, joined, old.length, length);
                files.put(name, joined);
                fileReply(SUCCESS, new byte[0]);
                break;
            }
            case 7: { // read whole file
                byte[] content = files.get(path);
                if (content == null) {
                    fileReply(FILE_NOT_FOUND, new byte[0]);
                } else {
                    byte[] data = new byte[content.length + 1];
                    System.arraycopy(content, 0, data, 1, content.length);
                    fileReply(SUCCESS, data);
                }
                break;
            }
            case 8: { // read large file, a chunk per request
                byte[] content = files.get(path);
                if (content == null) {
                    fileReply(FILE_NOT_FOUND, new byte[0]);
                    break;
                }
                int offset = readOffsets.getOrDefault(path, 0);
                int end = Math.min(content.length, offset + FILE_CHUNK);
                if (end < content.length) {
                    readOffsets.put(path, end);
                    fileReply(FILE_HAS_MORE_DATA, Arrays.copyOfRange(content, offset, end));
                } else {
                    readOffsets.remove(path);
                    fileReply(SUCCESS, Arrays.copyOfRange(content, offset, end));
                }
                break;
            }
            case 9:
                fileReply(files.remove(path) == null ? FILE_NOT_FOUND : SUCCESS, new byte[0]);
                break;
            case 11: { // list: two header bytes, names separated by NUL, one closing byte
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.writeBytes(new byte[] {0, 0});
                List<String> names = new ArrayList<>();
                for (String name : new TreeMap<>(files).keySet()) {
                    if (name.startsWith(path)) {
                        names.add(name.substring(path.length()));
                    }
                }
                out.writeBytes(ascii(String.join("\u0000", names)));
                out.write(0);
                fileReply(SUCCESS, out.toByteArray());
                break;
            }
            default:
                fileReply(SUCCESS, new byte[0]);
        }
    }

    // ---- EMV ----

    private void emv(int sub, Map<Integer, byte[]> tags) {
        switch (sub) {
            case 0x10: // start transaction
                transaction.clear();
                transaction.putAll(tags);
                if (card != null) {
                    readCard();
                } else {
                    waitForCard();
                }
                break;
            case 0x12: // final application selection
                replyEmv(0, 0);
                break;
            case 0x13: // continue: the card asks to go online, or declines offline
                transaction.putAll(tags);
                if (card != null && card.declinesOffline) {
                    transaction.put(0xDF31, new byte[] {0});
                    transaction.put(0x9F27, new byte[] {0});
                    replyEmv(0, 2);
                } else {
                    replyEmv(1, 1);
                }
                break;
            case 0x15: { // complete: the card follows the issuer (8A "00" approves)
                byte[] arc = tags.get(0x8A);
                transaction.putAll(tags);
                boolean approved = arc != null && "00".equals(new String(arc, StandardCharsets.US_ASCII))
                        && !(card != null && card.declinesOnline);
                transaction.put(0xDF31, new byte[] {(byte) (approved ? 1 : 0)});
                transaction.put(0x9F27, new byte[] {(byte) (approved ? 0x40 : 0x00)});
                replyEmv(card != null && card.cardInterface == SimulatedRamCard.Interface.CONTACTLESS ? 1 : 0,
                        card != null && card.cardInterface == SimulatedRamCard.Interface.CONTACTLESS ? 3 : 2);
                break;
            }
            case 0x16: // stop
                stopWaitingForCard();
                transaction.clear();
                if (card != null && card.cardInterface != SimulatedRamCard.Interface.CONTACT) {
                    card = null;
                }
                reply(SUCCESS);
                break;
            default:
                reply(SUCCESS);
        }
    }

    /** Records a configured data object list ([tag][length] entries) by its type: 0 amount, 1 online, 2 response, 3/4 contactless. */
    private void configureDol(int type, byte[] entries) {
        List<int[]> dol = new ArrayList<>();
        int i = 0;
        while (i < entries.length) {
            int tag = entries[i] & 0xFF;
            i++;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (entries[i] & 0xFF);
                } while ((entries[i++] & 0x80) != 0);
            }
            dol.add(new int[] {tag, entries[i++] & 0xFF});
        }
        dols.put(type, dol);
    }

    private void waitForCard() {
        waitingForCard = true;
        cardTimeout = new TimerTask() {
            @Override
            public void run() {
                synchronized (SimulatedRamDevice.this) {
                    if (!waitingForCard) {
                        return;
                    }
                    stopWaitingForCard();
                    reply(TIMEOUT);
                }
            }
        };
        timer.schedule(cardTimeout, cardWaitMillis);
    }

    private void stopWaitingForCard() {
        waitingForCard = false;
        if (cardTimeout != null) {
            cardTimeout.cancel();
            cardTimeout = null;
        }
    }

    private void cancelWait() {
        if (waitingForCard) {
            stopWaitingForCard();
            reply(POS_CANCELED);
        }
        reply(SUCCESS);
    }

    private void readCard() {
        switch (card.cardInterface) {
            case SWIPE: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(2);
                track(out, 1, card.track1(), 0x20);
                track(out, 2, card.track2(), 0x30);
                card = null;
                reply(SUCCESS, out.toByteArray());
                break;
            }
            case CONTACT:
                progress(PROGRESS_CHIP_INSERTED);
                replyEmv(0, 0);
                break;
            case CONTACTLESS:
                replyEmv(4, 4);
                break;
        }
    }

    /** A track as [number][status 00 00][length][characters less the track's offset]. */
    private void track(ByteArrayOutputStream out, int number, String text, int offset) {
        out.write(number);
        out.writeBytes(new byte[] {0, 0});
        out.writeBytes(new byte[] {(byte) (text.length() >> 8), (byte) text.length()});
        for (char c : text.toCharArray()) {
            out.write(c - offset);
        }
    }

    /** An EMV reply: its kind, then each entry of the data object list in its slot. */
    private void replyEmv(int kind, int dolType) {
        Map<Integer, byte[]> values = cardValues();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(kind);
        List<int[]> dol = dols.getOrDefault(dolType, new ArrayList<>());
        for (int[] entry : dol) {
            int tag = entry[0];
            int length = entry[1];
            byte[] value = values.get(tag);
            if (contains(VARIABLE_TAGS, tag)) {
                byte[] v = value == null ? new byte[0] : Arrays.copyOf(value, Math.min(value.length, length));
                out.writeBytes(new byte[] {(byte) (v.length >> 8), (byte) v.length});
                out.writeBytes(v);
            } else {
                byte[] slot = new byte[length];
                if (value == null && tag == 0x5F34) {
                    Arrays.fill(slot, (byte) 0xFF);
                } else if (value != null) {
                    System.arraycopy(value, 0, slot, 0, Math.min(length, value.length));
                    if (tag == 0x5A && value.length < length) {
                        Arrays.fill(slot, value.length, length, (byte) 0xFF);
                    }
                }
                out.writeBytes(slot);
            }
        }
        reply(SUCCESS, out.toByteArray());
    }

    private Map<Integer, byte[]> cardValues() {
        Map<Integer, byte[]> v = new HashMap<>(transaction);
        transactionCounter++;
        v.put(0x5A, hex(card.pan.length() % 2 == 0 ? card.pan : card.pan + "F"));
        v.put(0x5F24, hex(card.expiry + "31"));
        v.put(0x5F25, hex("200101"));
        v.put(0x57, hex(card.track2Equivalent()));
        v.put(0x5F30, hex("0" + card.serviceCode));
        v.put(0x5F20, ascii(card.cardholderName));
        v.put(0x5F34, new byte[] {1});
        v.put(0x5F28, hex("0826"));
        v.put(0x4F, hex(card.aid));
        v.put(0x84, hex(card.aid));
        v.put(0x9F06, hex(card.aid));
        v.put(0x50, ascii("SIM " + card.aid.substring(card.aid.length() - 4)));
        v.put(0x82, hex(card.cardInterface == SimulatedRamCard.Interface.CONTACTLESS ? "2000" : "1980"));
        v.put(0x9F07, hex("FF00"));
        v.put(0x9F36, new byte[] {(byte) (transactionCounter >> 8), (byte) transactionCounter});
        v.put(0x9F26, randomBytes(8));
        v.put(0x9F37, randomBytes(4));
        v.putIfAbsent(0x9F27, new byte[] {(byte) 0x80});
        v.put(0x9F10, hex("06010A03A00000"));
        v.put(0x95, hex("0000008000"));
        v.put(0x9B, hex("E800"));
        v.put(0x9F34, hex("1F0302"));
        v.put(0x9F1E, ascii("SIM00001"));
        v.put(0x9F39, hex(card.cardInterface == SimulatedRamCard.Interface.CONTACTLESS ? "07" : "05"));
        if (card.cardInterface == SimulatedRamCard.Interface.CONTACTLESS) {
            v.put(0x9F6E, hex("20700000"));
        }
        return v;
    }

    // ---- replies ----

    private void reply(int result) {
        reply(result, new byte[0]);
    }

    private void reply(int result, byte[] data) {
        byte[] payload = Arrays.copyOf(data, data.length + 2);
        payload[data.length] = (byte) (result >> 8);
        payload[data.length + 1] = (byte) result;
        host.send(payload);
    }

    private void progress(int code) {
        reply(code);
    }

    private void fileReply(int result, byte[] data) {
        byte[] payload = new byte[data.length + 4];
        payload[0] = (byte) 0x80;
        payload[1] = (byte) 0xED;
        payload[2] = (byte) (result >> 8);
        payload[3] = (byte) result;
        System.arraycopy(data, 0, payload, 4, data.length);
        host.send(payload);
    }

    /** [encryption mode][consistency flags][KSN text][00] */
    private byte[] ksn() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {1, 0});
        out.writeBytes(ascii(String.format("FFFF9876543210E%05d", ++ksnCounter)));
        out.write(0);
        return out.toByteArray();
    }

    /** The message's chip data: tag (one to three bytes), a length byte, the value. */
    private static Map<Integer, byte[]> tlvs(byte[] message, int from, int length) {
        Map<Integer, byte[]> tags = new LinkedHashMap<>();
        int end = Math.min(message.length - 1, from + length);
        int i = from;
        while (i < end) {
            int tag = message[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (message[i] & 0xFF);
                } while ((message[i++] & 0x80) != 0);
            }
            int len = message[i++] & 0xFF;
            tags.put(tag, Arrays.copyOfRange(message, i, i + len));
            i += len;
        }
        return tags;
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static boolean contains(int[] tags, int tag) {
        for (int t : tags) {
            if (t == tag) {
                return true;
            }
        }
        return false;
    }

    private static String pad(String text, int width) {
        return String.format("%-" + width + "." + width + "s", text);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
