package com.lanlavia.jawskiosk

import java.util.concurrent.TimeUnit

object JAWSTimeUnitConverter {
    /**
     * Converts a given time value to milliseconds.
     *
     * This function takes a [value] representing time in the specified [timeUnit]
     * and converts it to milliseconds. The conversion logic handles various time units
     * such as nanoseconds, microseconds, seconds, minutes, hours, and days.
     *
     * @param value The numerical value of the time to convert.
     * @param timeUnit The [TimeUnit] indicating the time unit of the [value].
     * @return The equivalent time in milliseconds as a [Long].
     */
    fun toMilliseconds(value: Long, timeUnit: TimeUnit): Long {
        // MILLISECONDS falls to the empty else branch, so the value is returned unchanged.
        var millis = value
        when (timeUnit) {
            // TimeUnit.convert truncates toward zero and clamps overflow to Long.MAX_VALUE or
            // Long.MIN_VALUE, so 1_999_999 ns gives 1 ms.
            TimeUnit.NANOSECONDS -> millis = TimeUnit.MILLISECONDS.convert(
                value,
                TimeUnit.NANOSECONDS
            )

            TimeUnit.MICROSECONDS -> millis = TimeUnit.MILLISECONDS.convert(
                value,
                TimeUnit.MICROSECONDS
            )

            TimeUnit.SECONDS -> millis =
                TimeUnit.MILLISECONDS.convert(value, TimeUnit.SECONDS)

            TimeUnit.MINUTES -> millis =
                TimeUnit.MILLISECONDS.convert(value, TimeUnit.MINUTES)

            TimeUnit.HOURS -> millis = TimeUnit.MILLISECONDS.convert(value, TimeUnit.HOURS)
            TimeUnit.DAYS -> millis = TimeUnit.MILLISECONDS.convert(value, TimeUnit.DAYS)
            else -> {}
        }

        return millis
    }
}
