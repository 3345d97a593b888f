package com.fennolor.logging;

/**
 * Provides control flags for logging.
 * useDebugLogger selects which logger implementation Logger uses.
 */
public class LogFlags {
    public static boolean debugLogging = false;
    public static boolean releaseLogging = true;

    /**
     * Read once when Logger loads; later changes have no effect.
     */
    public static boolean useDebugLogger = false;
    public static boolean useReleaseLogger = true;
}
