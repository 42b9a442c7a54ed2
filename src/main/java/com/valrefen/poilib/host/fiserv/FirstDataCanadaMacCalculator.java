/*
 * Builds the byte blocks that a host MAC is calculated over, for the Interac transaction request,
 * the transaction response and the key-load response. Each block is a run of space-separated ASCII
 * fields: the encrypted PAN text, a six-digit processing code, a twelve-digit amount in cents, the
 * trace number and the sequence number. The request and response blocks share appendProcessingCode
 * and get12DigitAmount. The response block adds an approval code and whichever keys are present.
 * The key-load block puts zero fields in place of transaction data and appends the trace number
 * parsed from host control data and all three keys.
 */
package com.valrefen.poilib.host.fiserv;

import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.host.AccountType;
import com.valrefen.poilib.host.MacCalculator;
import com.valrefen.poilib.util.StringUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class FirstDataCanadaMacCalculator extends MacCalculator {

  FirstDataCanadaHostSupport hostSupport;

  public FirstDataCanadaMacCalculator(FirstDataCanadaHostSupport hostSupport) {
    this.hostSupport = hostSupport;
  }

  /**
   * These widths only presize the builders; values are never padded or cut to them, so a longer
   * field just grows the builder.
   */
  private static final int PAN_LENGTH = 36;
  private static final int PROCESSING_CODE_LENGTH = 6;
  private static final int FINAL_AMOUNT_LENGTH = 12;
  private static final int SEQUENCE_NUM_LENGTH = 12;
  private static final int TRACE_NUMBER_LENGTH = 6;
  private static final int APPROVAL_CODE_LENGTH = 2;

  /**
   * Zero fillers stand in for PAN (19), processing code (6) and amount or sequence (12) in the
   * key-load block.
   */
  private static final String ZEROS_6 = StringUtil.repeat('0', PROCESSING_CODE_LENGTH);
  private static final String ZEROS_12 = StringUtil.repeat('0', 12);
  private static final String ZEROS_19 = StringUtil.repeat('0', 19);
  private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

  /**
   * Scales to cents and truncates toward zero with toBigInteger, then zero-pads to 12 characters:
   * 12.345 becomes 1234.5, then 1234, then "000000001234". A negative amount keeps its sign inside
   * the width, so -0.05 gives "-00000000005". More than 12 digits are not cut.
   */
  static String get12DigitAmount(BigDecimal number) {
    return String.format(Locale.US, "%012d", number.multiply(ONE_HUNDRED).toBigInteger());
  }

  /**
   * A null key adds nothing, not even the space, so the block length depends on which keys are
   * set.
   */
  static void appendKey(StringBuilder builder, String key) {
    if (key != null) {
      builder.append(' ').append(key);
    }
  }


  /**
   * A refund uses a 20 prefix and moves the account digits to the last two places: savings 001000
   * becomes 200010. A null or other account type gives all zeros after the prefix. The same
   * builder is returned for chaining.
   */
  StringBuilder appendProcessingCode(StringBuilder builder, InteracData interacData) {
    AccountType accountType = interacData.accountType;
    if (interacData.paymentMode != PaymentTransactionType.REFUND) {
      if (accountType == AccountType.SAVINGS) {
        builder.append("001000");
      } else if (accountType == AccountType.CHECKING) {
        builder.append("002000");
      } else {
        builder.append("000000");
      }
    } else {
      if (accountType == AccountType.SAVINGS) {
        builder.append("200010");
      } else if (accountType == AccountType.CHECKING) {
        builder.append("200020");
      } else {
        builder.append("200000");
      }
    }

    return builder;
  }


  @Override
  public byte[] getTransactionRequestMacBlock(InteracData interacData) {
    // The PAN bytes are decoded with the platform default charset; the finished block is
    // re-encoded as US-ASCII.
    String encPan = new String(interacData.encryptedPan);

    // Capacity 76 is the sum of the field widths plus four separators.
    StringBuilder builder = new StringBuilder(
        PAN_LENGTH +
        1 + //Space
        PROCESSING_CODE_LENGTH +
        1 + //Space
        FINAL_AMOUNT_LENGTH +
        1 + //Space
        TRACE_NUMBER_LENGTH +
        1 + //Space
        SEQUENCE_NUM_LENGTH
    );

    builder.append(encPan);
    builder.append(' ');

    //Processing code
    appendProcessingCode(builder, interacData).append(' ');

    //Final amount
    builder.append(get12DigitAmount(interacData.finalPaymentAmount)).append(' ');

    //Trace number
    builder.append(interacData.interacSequenceNumber.substring(TRACE_NUMBER_LENGTH)).append(' ');
    // The trace field just before this is the sequence number from index 6 on, so "000123456789"
    // gives "456789". A sequence number shorter than six characters throws
    // StringIndexOutOfBoundsException.
    builder.append(interacData.interacSequenceNumber);

    return builder.toString().getBytes(StandardCharsets.US_ASCII);
  }


  @Override
  public byte[] getTransactionResponseMacBlock(InteracData interacData) {
    // Any status other than ONLINE_APPROVAL takes the final payment amount and approval code 57
    // instead of the approved amount and 00.
    boolean isApproved = interacData.authorizationStatus == AuthorizationStatus.ONLINE_APPROVAL;

    String encPan = new String(interacData.encryptedPan);

    // Capacity 79 leaves out the optional keys; the builder grows if they are appended.
    StringBuilder builder = new StringBuilder(
        PAN_LENGTH +
        1 + //Space
        PROCESSING_CODE_LENGTH +
        1 + //Space
        FINAL_AMOUNT_LENGTH +
        1 + //Space
        TRACE_NUMBER_LENGTH +
        1 + //Space
        SEQUENCE_NUM_LENGTH +
        1 + //Space
        APPROVAL_CODE_LENGTH
    );
    builder.append(encPan);
    builder.append(' ');

    //Processing code
    appendProcessingCode(builder, interacData).append(' ');

    //Final amount
    builder.append(get12DigitAmount(isApproved ? interacData.approvedAmount : interacData.finalPaymentAmount)).append(' ');

    //Trace number
    builder.append(interacData.interacSequenceNumber.substring(TRACE_NUMBER_LENGTH)).append(' ');
    builder.append(interacData.interacSequenceNumber).append(' ');
    //Approval code
    builder.append(isApproved ? "00" : "57");

    // Keys follow in MAC, field, PIN order. keyData itself must be non-null.
    appendKey(builder, interacData.keyData.getMacKey());
    appendKey(builder, interacData.keyData.getFieldKey());
    appendKey(builder, interacData.keyData.getPinKey());

    return builder.toString().getBytes(StandardCharsets.US_ASCII);
  }

  @Override
  public byte[] getKeyLoadResponseMacBlock(InteracData interacData) {
    // Only the trace number is taken from the parsed host control data.
    FirstDataControlData controlData = FirstDataControlData.parse(interacData.hostControlData);

    StringBuilder builder = new StringBuilder(113);

    // Layout is zero PAN, zero processing code, zero amount, trace, zero sequence number, then
    // approval code 00.
    builder.append(ZEROS_19).append(' ');
    builder.append(ZEROS_6).append(' ');
    builder.append(ZEROS_12).append(' ');
    builder.append(controlData.traceNumber).append(' ');
    builder.append(ZEROS_12).append(" 00 ");

    // Unlike the response block, all three keys are appended here with no null check; the last one
    // has no trailing space.
    builder.append(interacData.keyData.getMacKey()).append(' ');

    builder.append(interacData.keyData.getFieldKey()).append(' ');

    builder.append(interacData.keyData.getPinKey());


    return builder.toString().getBytes(StandardCharsets.US_ASCII);
  }
}
