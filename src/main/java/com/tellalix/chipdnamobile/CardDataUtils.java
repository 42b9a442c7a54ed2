package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

/**
 * Card data as the reader gives it (hex tags, track data) turned into what the SDK reports, and
 * the amounts a transaction carries.
 */
class CardDataUtils {
    /** The amount (minor units, or decimal as amountFormat says) in major units: "1050" gives "10.50". */
    static String formatAmountForDevice(String amount, int exponent, PinPad.AmountFormat amountFormat) {
        BigDecimal value = new BigDecimal(amount);
        if (amountFormat == PinPad.AmountFormat.MinorUnits) {
            value = value.movePointLeft(exponent);
        }
        return value.setScale(exponent, RoundingMode.HALF_UP).toPlainString();
    }

    /** The amount in minor units: a decimal "10.5" with exponent 2 gives "1050". */
    static String formatAmount(String amount, int exponent, PinPad.AmountFormat amountFormat) {
        if (amount == null) {
            return null;
        }
        return amountFormat == PinPad.AmountFormat.Decimal ? new BigDecimal(amount).movePointRight(exponent).setScale(0, RoundingMode.HALF_UP).toPlainString() : amount;
    }

    /**
     * The PAN of tag 5A in hex, without its padding F, with every digit after the first
     * visibleStart and before the last four masked as 'c'.
     */
    static String formatMaskedPan(String hexPan, int visibleStart) {
        String pan = stripPadding(hexPan).toLowerCase(Locale.ROOT);
        StringBuilder masked = new StringBuilder(pan);
        for (int i = visibleStart; i < pan.length() - 4; i++) {
            masked.setCharAt(i, 'c');
        }
        return masked.toString();
    }

    /** Track 2 of tag 57 in hex: the separator D becomes '=', the padding F goes. */
    static String formatMaskedTrack2(String hexTrack2) {
        return stripPadding(hexTrack2).toLowerCase(Locale.ROOT).replace('d', '=');
    }

    private static String stripPadding(String hex) {
        String value = hex;
        while (value.endsWith("F") || value.endsWith("f")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /** A service code whose third digit is 3 allows ATM use only. */
    static boolean isAtmOnly(String serviceCode) {
        return serviceCode != null && serviceCode.length() == 3 && serviceCode.charAt(2) == '3';
    }

    /** The service code of tag 5F30, else of the track 2 in tag 57. */
    static String getServiceCode(List<ICCTag> iccTags) {
        if (iccTags == null) {
            return null;
        }
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0x5F30") && tag.getValue().length() >= 3) {
                return tag.getValue().substring(tag.getValue().length() - 3);
            }
        }
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0x57")) {
                return getServiceCodeFromTrack2(formatMaskedTrack2(tag.getValue()));
            }
        }
        return null;
    }

    /** The three digits after the expiry date that follows the separator. */
    static String getServiceCodeFromTrack2(String track2) {
        int separator = separatorOf(track2);
        if (separator < 0 || track2.length() < separator + 8) {
            return null;
        }
        return track2.substring(separator + 5, separator + 8);
    }

    static String panFromTrack2(String track2) {
        int separator = separatorOf(track2);
        return separator < 0 ? null : track2.substring(0, separator).replace(";", "");
    }

    private static int separatorOf(String track2) {
        if (track2 == null) {
            return -1;
        }
        int separator = track2.indexOf('=');
        return separator >= 0 ? separator : track2.toUpperCase(Locale.ROOT).indexOf('D');
    }

    /** Track 1's name field, between the carets: "SMITH/JOHN". */
    static String cardholderNameFromTrack1(String track1) {
        int start = track1.indexOf('^');
        int end = start < 0 ? -1 : track1.indexOf('^', start + 1);
        return end < 0 ? null : track1.substring(start + 1, end).trim();
    }

    static String firstNameFrom(String name) {
        if (name == null) {
            return null;
        }
        int slash = name.indexOf('/');
        return slash < 0 ? null : name.substring(slash + 1).trim();
    }

    static String lastNameFrom(String name) {
        if (name == null) {
            return null;
        }
        int slash = name.indexOf('/');
        return (slash < 0 ? name : name.substring(0, slash)).trim();
    }

    /**
     * A contactless decline asks for the card to be inserted when the issuer answered 65
     * (contactless limit exceeded) or 1A (further authentication needed).
     */
    static boolean isFallForwardRequired(AuthResponse authResponse, List<ICCTag> iccTags) {
        if (authResponse == null) {
            return false;
        }
        for (ICCTag tag : authResponse.getIssuerTags()) {
            if (tag.getID().equalsIgnoreCase("0x8A")) {
                String code = tag.getValue();
                return "3635".equalsIgnoreCase(code) || "3141".equalsIgnoreCase(code);
            }
        }
        return false;
    }

    /** The receipt lines of the gateway's response, else those kept for the transaction. */
    static String extractReceiptData(AuthResponse authResponse, String receiptData) {
        return authResponse != null && authResponse.getResponseData() != null ? authResponse.getResponseData() : receiptData;
    }

    static String extractResponseMessage(RequestResponse response) {
        return response == null ? null : response.getMessage();
    }
}
