package com.valrefen.network.freeway;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles Freeway date related conversions.
 */
public final class FreewayDateUtil {
    private FreewayDateUtil() {
    }

    public enum TimeType {
        DAYS,
        HOURS,
        MINUTES,
        SECONDS
    }

    /**
     * Milliseconds: 1,000; 60,000; 3,600,000; 86,400,000.
     */
    private static final long SECONDS = 1000;
    private static final long MINUTES = SECONDS * 60;
    private static final long HOURS = MINUTES * 60;
    private static final long DAYS = HOURS * 24;

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final DateFormat ISO_8601_DATE_FORMAT_UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final DateFormat ISO_8601_DATE_FORMAT_LOCAL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    private static final DateFormat SQL_UTC_FORMATTER = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);

    /**
     * Equals formatSqlUtc(new Date(0)).
     */
    public static final String DEFAULT_SQL_UTC = "1970-01-01 00:00:00";

    public static synchronized String formatDateToIso(Date date) {
        ISO_8601_DATE_FORMAT_UTC.setTimeZone(UTC);
        return ISO_8601_DATE_FORMAT_UTC.format(date);
    }

    public static synchronized String formatDateToLocalIso(Date date) {
        TimeZone local = TimeZone.getDefault();
        ISO_8601_DATE_FORMAT_LOCAL.setTimeZone(local);
        // The offset is for this instant, so daylight saving applies. For example, -12,600,000 ms
        // gives hours -3 and minutes -210 % 60 = -30, and abs turns these into "-03:30".
        // 19,800,000 ms gives "+05:30".
        int offset = local.getOffset(date.getTime());

        String stringOffset = String.format(Locale.US, "%02d:%02d",
                Math.abs(offset / HOURS),
                Math.abs(offset / MINUTES % 60));

        // A zero offset yields "+00:00", never "Z".
        String timeZoneModifier = (offset >= 0) ? "+" : "-";

        return ISO_8601_DATE_FORMAT_LOCAL.format(date) + timeZoneModifier + stringOffset;
    }

    /**
     * The text must end with a literal 'Z' after the milliseconds. Output of formatDateToLocalIso,
     * which ends in an offset, throws ParseException.
     */
    public static synchronized Date parseIsoDateStringToDate(String isoDate) throws ParseException {
        ISO_8601_DATE_FORMAT_UTC.setTimeZone(UTC);
        return ISO_8601_DATE_FORMAT_UTC.parse(isoDate);
    }

    /**
     * Returns the current date/time in the following ISO SQL UTC format: yyyy-MM-dd HH:mm:ss.
     */
    public static String sqlUtcNow() {
        Date now = new Date();
        return formatSqlUtc(now);
    }

    /**
     * Formats a given date to a string using the following ISO SQL UTC format: yyyy-MM-dd HH:mm:ss.
     */
    public static synchronized String formatSqlUtc(Date date) {
        SQL_UTC_FORMATTER.setTimeZone(UTC);
        return SQL_UTC_FORMATTER.format(date);
    }

    /**
     * Parses the given string to a date using the following ISO SQL UTC format: yyyy-MM-dd HH:mm:ss.
     */
    public static synchronized Date parseSqlUtcDate(String sqlUtcDate) throws ParseException {
        SQL_UTC_FORMATTER.setTimeZone(UTC);
        return SQL_UTC_FORMATTER.parse(sqlUtcDate);
    }

    /**
     * Works in UTC, so HOURS and DAYS add fixed spans without daylight-saving shifts. A negative
     * amount subtracts.
     */
    public static Date addSubtractTime(Date date, int amount, TimeType timeType) {
        Calendar calendar = getUtcCalendar(date);
        switch (timeType) {
            case SECONDS:
                calendar.add(Calendar.SECOND, amount);
                break;
            case MINUTES:
                calendar.add(Calendar.MINUTE, amount);
                break;
            case HOURS:
                calendar.add(Calendar.HOUR, amount);
                break;
            case DAYS:
                calendar.add(Calendar.DATE, amount);
                break;
            default:
                break;
        }
        return calendar.getTime();
    }

    private static Calendar getUtcCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.setTimeZone(UTC);
        return calendar;
    }

    /**
     * Calculates the full number of whole days between 2 dates as an integer.
     *
     * @param start Any date.
     * @param end   Any date, either before or after the start date.
     * @return Full number of days between dates. Defaults to 0 (i.e. returns 0 if the dates
     * are on the same day, but at different time periods on that day).
     */
    public static int daysBetween(Date start, Date end) {
        // Division truncates before abs, so 47h59m gives 1 and argument order doesn't matter.
        // These are 24-hour spans, so 23:00 to 01:00 the next day gives 0.
        return (int) Math.abs((end.getTime() - start.getTime()) / DAYS);
    }
}
