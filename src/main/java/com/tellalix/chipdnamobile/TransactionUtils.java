package com.tellalix.chipdnamobile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Floor limits and the references of transactions approved offline.
 */
class TransactionUtils {
    /** Both in minor units. */
    static boolean isBelowFloorLimit(String amount, long floorLimit) {
        return Long.parseLong(amount) < floorLimit;
    }

    /** The reference an offline approval gets until the gateway gives its own. */
    static String createReference(String date, String amount, String userReference) {
        return "OFFLINE-" + date + "-" + amount + "-" + userReference;
    }

    static String formatDate(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(date);
    }
}
