/*
 * Builds the ASCII byte blocks for the Chase Paymentech key-load response, transaction request and
 * transaction response MACs, from InteracData and the host support's PNS id. Each block is text
 * fields concatenated in a fixed order. Missing PAN data, terminal id, amount or host control data
 * raise IllegalStateException.
 */
package com.valrefen.poilib.host.chase;

import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.host.MacCalculator;
import com.valrefen.poilib.util.ByteBuilder;
import com.valrefen.poilib.util.StringUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ChasePaymentechMacCalculator extends MacCalculator {
    private final static String SIX_SPACES = StringUtil.repeat(' ', 6);


    public ChasePaymentechMacCalculator(ChasePaymentechCanadaHostSupport hostSupport) {
        if (hostSupport == null) {
            throw new IllegalArgumentException("ChasePaymentechCanadaHostSupport cannot be null");
        }
        this.hostSupport = hostSupport;
    }

    private final ChasePaymentechCanadaHostSupport hostSupport;

    private static final int TERMINAL_ID_LENGTH = 15;
    private static final int PROCESSING_CODE_LENGTH = 6;
    private static final int MAX_CARD_LENGTH = 19;
    private static final int FINAL_AMOUNT_LENGTH = 12;
    private static final int INTERAC_SEQUENCE_LENGTH = 12;
    private static final int ACCOUNT_TYPE_LENGTH = 1;
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    private static final int SEQUENCE_NUM_LENGTH = 12;
    private static final int TRACE_NUMBER_LENGTH = 8;
    private static final int HOST_TRANS_REF_LENGTH = 16;
    private static final int APPROVAL_CODE_LENGTH = 6;

    @Override
    public byte[] getKeyLoadResponseMacBlock(InteracData data) {
        // PIN key text then MAC key text, with no separator; 32 is only the starting capacity.
        ByteBuilder bb = new ByteBuilder(32);
        bb.add(data.keyData.getPinKey().getBytes(StandardCharsets.US_ASCII));
        bb.add(data.keyData.getMacKey().getBytes(StandardCharsets.US_ASCII));
        return bb.toArray();
    }

    @Override
    public byte[] getTransactionRequestMacBlock(InteracData data) {
        // Sanity checks
        if (data.encryptedPan == null) {
            throw new IllegalStateException("PanSredMac is not available");
        }
        if(data.panLength <= 0){
            throw new IllegalStateException("Cannot determine length of original PAN");
        }
        int sredLen = data.encryptedPan.length;
        // Padding follows the clear PAN length, not the SRED length: a 16-digit PAN adds 3 spaces
        // after the encrypted PAN.
        int padLen = MAX_CARD_LENGTH - data.panLength;
        String tid = hostSupport.getMacTerminalId();

        // The terminal id is the PNS id held by the host support, set by a key exchange or loaded
        // from storage.
        if (StringUtil.isNullOrEmpty(tid)) {
            throw new IllegalStateException("TerminalId is not set!");
        }

        // Capacity covers the fixed-length fields plus the SRED block and its padding
        StringBuilder sb = new StringBuilder(46 + sredLen + padLen);
        // Append tid
        sb.append(tid);
        // Append processing code ( 6 chars in length )
        sb.append(getProcessingCode(data));
        // Append panSredMac ( SRED represented as ASCII bytes )
        sb.append(new String(data.encryptedPan));
        // Pad after panSredMac
        sb.append(StringUtil.repeat(' ', padLen));
        // Append final payment amount ( 12 digits zero filled )
        if (data.finalPaymentAmount == null) {
            throw new IllegalStateException("FinalPaymentAmount is not set!");
        }
        sb.append(get12DigitAmount(data));
        // Append RRNO sequence number
        sb.append(data.interacSequenceNumber);
        // Append account type
        switch (data.accountType) {
            // UNSPECIFIED is turned into CHECKING by the host support's onBeforeMacCalculation, so
            // it becomes "1" when that hook has run.
            case CHECKING:
                sb.append("1");
                break;
            case SAVINGS:
                sb.append("2");
                break;
            default:
                sb.append("0");
                break;
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static String getProcessingCode(InteracData data) {
        // Refund takes precedence: a refund gives "209700" even with cash back, a cash-back
        // purchase gives "099700", and anything else gives "009700".
        char[] processingCode = {'0', '0', '9', '7', '0', '0'};
        if (data.paymentMode == PaymentTransactionType.REFUND) {
            processingCode[0] = '2';
        } else if (data.cashBackTransaction) {
            processingCode[1] = '9';
        }
        return new String(processingCode);
    }

    static String get12DigitAmount(InteracData data) {
        BigDecimal bd = data.finalPaymentAmount.multiply(ONE_HUNDRED);
        // Truncates rather than rounds: 12.345 becomes 1234.500, then 1234, formatted as
        // "000000001234".
        BigInteger bi = bd.toBigInteger();
        return String.format(Locale.US, "%012d", bi);
    }

    @Override
    public byte[] getTransactionResponseMacBlock(InteracData data) {
        // Sanity checks
        String s = data.hostControlDataResponse;
        if (StringUtil.isNullOrEmpty(s)) {
            throw new IllegalStateException("HostControlData is missing!");
        }
        ChaseControlData hcd = ChaseControlData.parse(s);
        // 42 is the host reference, sequence, approval and trace widths, 16 + 12 + 6 + 8. It is
        // only an initial capacity, so longer content still fits.
        int capacity = 42;
        if (data.keyData.getMacKey() != null) {
            capacity += 32;
        }
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(hcd.getHostTransRefNum());
        sb.append(data.interacSequenceNumber);
        // A missing approval code is filled with six spaces so the trace number keeps its
        // position.
        sb.append(data.approvalCode == null ? SIX_SPACES : data.approvalCode);
        sb.append(hcd.getTraceNumber());
        // Keys absent from the key data add nothing to the block.
        sb.append(data.keyData.getPinKey() == null ? "" : data.keyData.getPinKey());
        sb.append(data.keyData.getMacKey() == null ? "" : data.keyData.getMacKey());
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
