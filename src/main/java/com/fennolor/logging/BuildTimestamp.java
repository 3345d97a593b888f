/*
 * Reads build.properties as a class resource, parses its timestamp entry with a date pattern that
 * carries a zone offset, and returns the result in milliseconds.
 */
package com.fennolor.logging;

import android.content.Context;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * The time this build was made, as the build recorded it in build.properties.
 */
public class BuildTimestamp {
    private static final String TAG = "BuildTimestamp";

    /** @return the build time in milliseconds, or 0 when it is not recorded */
    public static long getTimestamp(Context context) {
        // A relative resource name is looked up in this class's own package.
        try (InputStream in = BuildTimestamp.class.getResourceAsStream("build.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                    .parse(properties.getProperty("timestamp")).getTime();
        } catch (Exception e) {
            // Any failure, whether a missing resource, a missing key or an unparsable date, is
            // logged with its cause and returns 0.
            Logger.errorWithCause(TAG, "no build timestamp", e);
            return 0;
        }
    }
}
