package com.valrefen.upp.card;

import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;

/**
 * The card data a UPP device returns with OnGuard encryption. Fields are separated by FS:
 * track 1 (without its "%B" start), track 2, the encryption flag ('1' encrypted, '0' clear), the
 * KSN, the encrypted track block, the AES-encrypted PAN and the PAN length. OnGuard keeps the
 * first six and last four PAN digits and a valid mod10 check digit, and replaces the digits
 * between them; a manual entry has no track 1.
 */
public class OnGuardCardData {
    private static final byte FS = 0x1C;

    private final String track1;
    private final String track2;
    private final boolean encrypted;
    private final String ksn;
    private final String encryptedTracks;
    private final String aesEncryptedPan;
    private final int panLength;
    private final String pan;
    private final String expiryDate;
    private final String serviceCode;
    private final String cardHolderName;

    private OnGuardCardData(final String[] fields) {
        this.track1 = field(fields, 0);
        this.track2 = field(fields, 1);
        this.encrypted = "1".equals(field(fields, 2));
        this.ksn = field(fields, 3);
        this.encryptedTracks = field(fields, 4);
        this.aesEncryptedPan = field(fields, 5);
        final int separator = track2.indexOf('=');
        if (separator < 0) {
            throw new IllegalArgumentException("Track 2 has no separator");
        }
        this.pan = track2.substring(0, separator);
        final String afterPan = track2.substring(separator + 1);
        this.expiryDate = afterPan.length() >= 4 ? afterPan.substring(0, 4) : "";
        this.serviceCode = afterPan.length() >= 7 ? afterPan.substring(4, 7) : "";
        final String[] track1Fields = track1.split("\\^", -1);
        this.cardHolderName = track1Fields.length > 1 ? track1Fields[1].trim() : "";
        final String length = field(fields, 6);
        this.panLength = length.isEmpty() ? pan.length() : Integer.parseInt(length);
        if (pan.length() < 10 || !pan.chars().allMatch(Character::isDigit)) {
            throw new IllegalArgumentException("Invalid PAN in card data");
        }
    }

    private static String field(final String[] fields, final int index) {
        return fields.length > index ? fields[index] : "";
    }

    /**
     * Reads the fields from the scanner's position to the end.
     *
     * @throws IllegalArgumentException when the data holds no valid track 2.
     */
    public static OnGuardCardData parseData(final ByteScanner scanner, final boolean isManualEntry) {
        return parseData(scanner.readRestAsBuffer(), isManualEntry);
    }

    public static OnGuardCardData parseData(final ImmutableByteBuffer data, final boolean isManualEntry) {
        final String text = data.parseAsString(UppConstants.UPP_CHARSET);
        final String[] fields = text.split(String.valueOf((char) FS), -1);
        if (isManualEntry && fields.length > 0 && fields[0].indexOf('=') >= 0) {
            // A manual entry may start straight with its track 2.
            final String[] shifted = new String[fields.length + 1];
            shifted[0] = "";
            System.arraycopy(fields, 0, shifted, 1, fields.length);
            return new OnGuardCardData(shifted);
        }
        return new OnGuardCardData(fields);
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * The mod10 (Luhn) check of the PAN as the device gave it.
     */
    public boolean isMod10CheckSuccess() {
        int sum = 0;
        boolean doubled = false;
        for (int i = pan.length() - 1; i >= 0; i--) {
            int digit = pan.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    public String getPan() {
        return pan;
    }

    public String getPanFirstSix() {
        return pan.substring(0, 6);
    }

    public String getMaskedPan() {
        final StringBuilder builder = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            builder.append('*');
        }
        return builder.append(pan.substring(pan.length() - 4)).toString();
    }

    public int getPanLength() {
        return panLength;
    }

    public String getAesEncryptedPan() {
        return aesEncryptedPan;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getKsn() {
        return ksn;
    }

    public String getEncryptedTracks() {
        return encryptedTracks;
    }

    /**
     * Track 1 for the log, with the PAN masked and no card holder name.
     */
    public String getScrubbedLog() {
        return getMaskedPan() + "^^" + expiryDate + serviceCode;
    }
}
