/*
 * Wraps a timestamp text, defaulting to 1970-01-01 00:00:00, plus a Date parsed lazily from it.
 * equals and hashCode use only the text, so two instances with the same text are equal even if
 * only one has parsed its Date.
 */
package com.valrefen.network.freeway.saf;

import com.valrefen.network.freeway.FreewayDateUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

public class SqlUtcDateString {
    private String dateString = "1970-01-01 00:00:00";
    private Date date;

    public SqlUtcDateString(){ }
    public SqlUtcDateString(String dateString) {
        // A null string keeps the epoch default instead of storing null.
        if (dateString == null) return;
        this.dateString = dateString;
    }
    public SqlUtcDateString(Date date) {
        this.date = date;
        this.dateString = FreewayDateUtil.formatSqlUtc(date);
    }

    public Date toDate(){
        // generate Date object if it doesn't already exist
        if (this.date != null){
            return this.date;
        }

        // Set before parsing, so a ParseException leaves the current time in place. That time is
        // then cached, and later calls return the same moment.
        this.date = new Date();
        try {
            this.date = FreewayDateUtil.parseSqlUtcDate(this.dateString);
        } catch (ParseException e) {
            // unparsable date string: keep the current time
        }

        return this.date;
    }

    @Override
    public String toString() {
        return dateString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SqlUtcDateString that = (SqlUtcDateString) o;
        return Objects.equals(dateString, that.dateString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dateString);
    }
}
