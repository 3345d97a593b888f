/*
 * A new formatter per call keeps threads from sharing SimpleDateFormat's mutable state; the
 * default time zone applies.
 */
package com.fennolor.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time in milliseconds with a SimpleDateFormat pattern.
 */
public class DateFormatter {
    public static String format(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }
}
