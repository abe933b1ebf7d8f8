/*
 * Builds SimpleDateFormat instances: one lazily cached UTC format for machine timestamps, plus
 * fresh device-locale formats for display.
 */
package com.dorrovia.android.itelmobile.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

    private static DateFormat defaultDateFormat = null;

    /**
     * Only creation is synchronized; every caller shares the returned object. SimpleDateFormat
     * keeps mutable state, so concurrent use of it needs outside locking.
     */
    public synchronized static DateFormat getDefaultDateFormat() {
        if (defaultDateFormat == null) {
            defaultDateFormat = getUtcDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        }
        return defaultDateFormat;
    }

    public static DateFormat getUtcDateFormat(String pattern) {
        SimpleDateFormat result = new SimpleDateFormat(pattern, Locale.US);
        result.setTimeZone(TimeZone.getTimeZone("UTC"));
        return result;
    }

    public static DateFormat getDefaultShortDateFormat() {
        // A new instance on each call, so callers do not share state.
        return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    }

    public static DateFormat getDefaultShortDateTimeFormat() {
        return new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
    }

    public static String formatDateTime(final Date date) {
        // A null date gives null instead of throwing.
        return date == null ? null : getDefaultShortDateTimeFormat().format(date);
    }

    private DateUtils() {

    }
}
