/*
 * Static date helpers. The formatters build a new SimpleDateFormat on each call, so no formatter
 * is shared between threads, and the between methods subtract epoch milliseconds.
 */
package com.solmeto.thormobile.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date texts shown on screen and sent to the core service, and whole hours or days between dates.
 */
public class DateFormatter {

    public static String formatUTC(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal Z is only correct because the zone is forced to UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(date);
    }

    public static long hoursBetween(Date from, Date to) {
        // Truncates toward zero: 90 minutes gives 1, and a to before from gives a negative count.
        return TimeUnit.MILLISECONDS.toHours(to.getTime() - from.getTime());
    }

    public static long daysBetween(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }
}
