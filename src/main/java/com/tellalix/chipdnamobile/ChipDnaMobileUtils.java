package com.tellalix.chipdnamobile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by the SDK's classes.
 */
class ChipDnaMobileUtils {

    /**
     * Puts extension before the file name's last one: ("a.log", "archived") gives
     * "a.archived.log"; a name without one gets it at the end.
     */
    static String insertExtension(String fileName, String extension) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return fileName + "." + extension;
        }
        return fileName.substring(0, dot) + "." + extension + fileName.substring(dot);
    }

    /** Tag, length and value of each entry, in hex: {"9F1A": "0826"} gives "9F1A020826". */
    static String buildTlvString(Map<String, String> tags) {
        StringBuilder tlv = new StringBuilder();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            tlv.append(tag.getKey());
            tlv.append(HexConverter.toHexString(HexConverter.encodeLength(tag.getValue().length() / 2)));
            tlv.append(tag.getValue());
        }
        return tlv.toString();
    }

    /** YYMM from track 2 data (after the separator '=' or 'D'), or null when there is none. */
    static String expiryDateFromTrack2(String track2) {
        if (track2 == null) {
            return null;
        }
        String data = track2.toUpperCase(Locale.ROOT);
        int separator = data.indexOf('=');
        if (separator < 0) {
            separator = data.indexOf('D');
        }
        if (separator < 0 || data.length() < separator + 5) {
            return null;
        }
        String expiry = data.substring(separator + 1, separator + 5);
        return expiry.matches("\\d{4}") ? expiry : null;
    }

    /**
     * The expiry date (YYMM or YYMMDD) must not lie before this month and the effective date,
     * when given, not after it.
     */
    static void validateCardDates(String expiryDate, String effectiveDate) throws TransactionException {
        String now = new SimpleDateFormat("yyMM", Locale.ROOT).format(new Date());
        if (expiryDate == null || expiryDate.length() < 4) {
            throw new TransactionException(TransactionErrorCode.ExpiryDateMissing);
        }
        if (expiryDate.substring(0, 4).compareTo(now) < 0) {
            throw new TransactionException(TransactionErrorCode.CardExpired);
        }
        if (effectiveDate != null && effectiveDate.length() >= 4 && effectiveDate.substring(0, 4).compareTo(now) > 0) {
            throw new TransactionException(TransactionErrorCode.CardNotYetEffective);
        }
    }

    static String padLeft(String value, char pad, int length) {
        StringBuilder padded = new StringBuilder();
        for (int i = value.length(); i < length; i++) {
            padded.append(pad);
        }
        return padded.append(value).toString();
    }
}
