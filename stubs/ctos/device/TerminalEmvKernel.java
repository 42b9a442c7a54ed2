/*
 * Stand-in for the Castles terminal's card readers and EMV kernels (contact, contactless, magnetic
 * stripe, manual entry, BIN whitelist), the native layer under CTOS.CtEMV, CtEMVCL, CtEMVMSR,
 * CtEMVEDL, CtEMVManualEntry and CtSC. It plays the card a test presents (present): its applications
 * and chip tags, its tracks or its keyed number, and answers the facades' calls from that card,
 * calling the kernel events the driver registered; it reads no real card and checks no cryptogram.
 */
package ctos.device;

import CTOS.EMVEDLBinInfo;
import CTOS.emv.EMVCandidateList;
import CTOS.emv.EMVEvent;
import CTOS.emv.EMVTxnData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TerminalEmvKernel {
    /** How a card is presented. */
    public enum Entry { INSERT, TAP, SWIPE, KEYED }

    /** A card: its applications (AID hex, label), chip tags, tracks and number. */
    public static class Card {
        public final Entry entry;
        public final List<String[]> applications = new ArrayList<>();
        public final Map<Integer, byte[]> tags = new LinkedHashMap<>();
        public String track1;
        public String track2;
        public String pan;
        public String expiry;
        /** Whether the card asks to go online (ARQC) rather than approve offline. */
        public boolean online = true;

        public Card(Entry entry) {
            this.entry = entry;
        }

        public Card application(String aid, String label) {
            applications.add(new String[] {aid, label});
            return this;
        }

        public Card tag(int tag, byte[] value) {
            tags.put(tag, value);
            return this;
        }
    }

    public static final int OK = 0;
    public static final int NO_CARD = 0x1404;
    public static final int NO_CANDIDATES = 0x102;
    public static final int GO_ONLINE = 772;
    public static final int MSR_NO_SWIPE = 0x61000007;
    public static final int CL_SUCCESS = -0x5FFFFFFF;
    public static final int CL_NO_CARD = -0x7FFFFFE0;

    private static final TerminalEmvKernel INSTANCE = new TerminalEmvKernel();

    public static TerminalEmvKernel get() {
        return INSTANCE;
    }

    private Card card;
    private EMVEvent emvEvent;
    private final Map<Byte, Object> specialEvents = new HashMap<>();
    private final Map<Integer, byte[]> transactionTags = new HashMap<>();
    private int selectedApplication = -1;
    private String lastResult = "";

    /** Presents a card (null takes it away). */
    public synchronized void present(Card card) {
        this.card = card;
        transactionTags.clear();
        selectedApplication = -1;
    }

    public synchronized Card card(Entry entry) {
        return card != null && card.entry == entry ? card : null;
    }

    public synchronized void initialize(EMVEvent event) {
        emvEvent = event;
    }

    public synchronized void register(byte id, Object event) {
        specialEvents.put(id, event);
    }

    public synchronized Object specialEvent(byte id) {
        return specialEvents.get(id);
    }

    public String lastResult() {
        return lastResult;
    }

    public void setLastResult(String text) {
        lastResult = text;
    }

    /** Contact: the applications of the inserted card. */
    public synchronized int candidates(EMVCandidateList list) {
        Card inserted = card(Entry.INSERT);
        if (inserted == null) {
            return NO_CARD;
        }
        if (inserted.applications.isEmpty()) {
            return NO_CANDIDATES;
        }
        if (selectedApplication >= 0) {
            // the selected application answered: no candidate is left to choose from
            list.candidateNum = 0;
            return OK;
        }
        int count = Math.min(inserted.applications.size(), list.maxCandidateNum);
        for (int i = 0; i < count; i++) {
            byte[] aid = hex(inserted.applications.get(i)[0]);
            byte[] label = inserted.applications.get(i)[1].getBytes();
            list.candidateBuf[i].aid = aid;
            list.candidateBuf[i].aidLen = aid.length;
            list.candidateBuf[i].appLabel = label;
            list.candidateBuf[i].appLabelLen = label.length;
        }
        list.candidateNum = count;
        return OK;
    }

    /** Contact: final selection of one application; its AID becomes tags 4F and 84. */
    public synchronized int select(int index) {
        Card inserted = card(Entry.INSERT);
        if (inserted == null || index < 0 || index >= inserted.applications.size()) {
            return NO_CARD;
        }
        selectedApplication = index;
        byte[] aid = hex(inserted.applications.get(index)[0]);
        transactionTags.put(0x4F, aid);
        transactionTags.put(0x84, aid);
        transactionTags.put(0x50, inserted.applications.get(index)[1].getBytes());
        return 4;
    }

    public synchronized void setTransactionData(byte[] tlv, int length) {
        transactionTags.putAll(parse(tlv, length));
    }

    /** Contact: the card action analysis; the kernel asks the event for the amounts first. */
    public synchronized int perform() {
        Card inserted = card(Entry.INSERT);
        if (inserted == null || selectedApplication < 0) {
            return NO_CARD;
        }
        if (emvEvent != null) {
            EMVTxnData txnData = new EMVTxnData();
            emvEvent.onTxnDataGet(txnData);
            transactionTags.putIfAbsent(0x9F02, txnData.amount);
            transactionTags.putIfAbsent(0x9F03, txnData.amountOther);
        }
        transactionTags.put(0x9F27, new byte[] {(byte) (inserted.online ? 0x80 : 0x40)});
        if (emvEvent != null) {
            emvEvent.onTxnResult((byte) (inserted.online ? 3 : 1), false);
        }
        return inserted.online ? GO_ONLINE : OK;
    }

    /** Contact: the second generation AC after the host answered (action 1 approves). */
    public synchronized int complete(byte action, byte[] authorizationCode) {
        if (card(Entry.INSERT) == null) {
            return NO_CARD;
        }
        if (authorizationCode != null) {
            transactionTags.put(0x8A, authorizationCode);
        }
        transactionTags.put(0x9F27, new byte[] {(byte) (action == 1 ? 0x40 : 0x00)});
        transactionTags.put(0x9B, new byte[] {(byte) 0xE8, 0x00});
        if (emvEvent != null) {
            emvEvent.onTxnResult((byte) (action == 1 ? 1 : 2), false);
        }
        return OK;
    }

    /** The TLV data of the asked tags that the card or the transaction holds. */
    public synchronized int getData(byte[] tagList, int tagListLen, byte[] out, int[] outLen) {
        Map<Integer, byte[]> all = new HashMap<>();
        if (card != null) {
            all.putAll(card.tags);
        }
        all.putAll(transactionTags);
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        int i = 0;
        while (i < tagListLen) {
            int tag = tagList[i] & 0xFF;
            if ((tag & 0x1F) == 0x1F && i + 1 < tagListLen) {
                tag = (tag << 8) | (tagList[++i] & 0xFF);
            }
            i++;
            byte[] value = all.get(tag);
            if (value != null) {
                writeTlv(tlv, tag, value);
            }
        }
        byte[] data = tlv.toByteArray();
        if (data.length > out.length) {
            return 0x100A;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return OK;
    }

    /** The chip data of the tapped card as TLV. */
    public synchronized byte[] contactlessData() {
        Card tapped = card(Entry.TAP);
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        if (tapped != null) {
            if (!tapped.applications.isEmpty()) {
                writeTlv(tlv, 0x84, hex(tapped.applications.get(0)[0]));
            }
            for (Map.Entry<Integer, byte[]> tag : tapped.tags.entrySet()) {
                writeTlv(tlv, tag.getKey(), tag.getValue());
            }
        }
        return tlv.toByteArray();
    }

    /** The whitelist entry for the presented card's BIN: none matches, so its data stays enciphered. */
    public EMVEDLBinInfo binInfo(EMVEDLBinInfo info) {
        info.isMatch = false;
        return info;
    }

    static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag & 0xFF);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    static Map<Integer, byte[]> parse(byte[] tlv, int length) {
        Map<Integer, byte[]> tags = new HashMap<>();
        int i = 0;
        while (i < length) {
            int tag = tlv[i] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                tag = (tag << 8) | (tlv[++i] & 0xFF);
            }
            int len = tlv[++i] & 0xFF;
            i++;
            byte[] value = new byte[len];
            System.arraycopy(tlv, i, value, 0, len);
            tags.put(tag, value);
            i += len;
        }
        return tags;
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
