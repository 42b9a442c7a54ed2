package com.tellalix.chipdnamobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The offline queue's dates and rules.
 */
class OfflineUtils {
    static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
    /** A request is not sent again sooner than this after an attempt. */
    static final long RETRY_INTERVAL_MS = 10000;

    static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).format(date);
    }

    static Date parseDate(String date) {
        try {
            return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Queued longer than the request expiry (days). */
    static boolean isExpired(OfflineQueueEntry entry) {
        Date requested = parseDate(entry.getRequestDate());
        return requested != null && System.currentTimeMillis() - requested.getTime()
                > TimeUnit.DAYS.toMillis(ChipDnaMobileProperties.getInstance().getRequestExpiry());
    }

    static boolean isReadyForRetry(OfflineQueueEntry entry) {
        Date attempted = parseDate(entry.getLastAttemptDate());
        return attempted == null || System.currentTimeMillis() - attempted.getTime() >= RETRY_INTERVAL_MS;
    }

    /** A declined confirmation is done with when the gateway already holds the transaction confirmed. */
    static boolean canRemoveDeclinedConf(RequestResponse response) {
        return response.getErrors().contains(TransactionErrorCode.TransactionAlreadyConfirmed);
    }

    /** A declined void is done with when the gateway already holds the transaction voided. */
    static boolean canRemoveDeclinedVoid(RequestResponse response) {
        return response.getErrors().contains(TransactionErrorCode.TransactionAlreadyVoided);
    }
}
