/*
 * Routes every log call to one LogcatLogger picked from LogFlags when the class loads, and drops
 * any call whose message is null before it reaches that logger.
 */
package com.fennolor.logging;

/**
 * Logging facade.
 * Implementation varies depending on the defined flags in LogFlags.
 * Null messages are ignored.
 */
public class Logger {
    /**
     * Evaluated once at class initialization, so changing LogFlags.useDebugLogger afterwards does
     * not switch implementations; DebugLogcatLogger must be a LogcatLogger subtype for this
     * assignment to compile.
     */
    private static LogcatLogger logger = LogFlags.useDebugLogger ? new DebugLogcatLogger() : new LogcatLogger();

    public static void error(String tag, String errorMessage){
        if (errorMessage != null) {
            logger.error(tag, errorMessage);
        }
    }
    /** Logs an error together with its cause */
    public static void errorWithCause(String tag, String errorMessage, Throwable cause){
        // Only the message is checked; a null tag or cause is passed through unchanged.
        if (errorMessage != null) {
            logger.errorWithCause(tag, errorMessage, cause);
        }
    }
    public static void warning(String tag, String warningMessage){
        if (warningMessage != null) {
            logger.warning(tag, warningMessage);
        }
    }
    public static void info(String tag, String infoMessage){
        if (infoMessage != null) {
            logger.info(tag, infoMessage);
        }
    }
    public static void debug(String tag, String debugMessage){
        if (debugMessage != null) {
            logger.debug(tag, debugMessage);
        }
    }
    public static void verbose(String tag, String verboseMessage){
        if(verboseMessage != null) {
            logger.verbose(tag, verboseMessage);
        }
    }
}
