package com.fennolor.logging;

import android.util.Log;

/**
 * Logcat based logging class.
 *
 * Only prints ERROR and WARNING level log messages.
 */
class LogcatLogger {
    /**
     * Log error level message
     * @param tag Log tag
     * @param errorMessage message to log
     */
    void error(String tag, String errorMessage) {
        // Tag and message go to logcat as given; Logger has already dropped null messages.
        Log.e(tag, errorMessage);
    }

    /** Logs an error together with its cause */
    void errorWithCause(String tag, String errorMessage, Throwable cause){
        // Log.e with a throwable also writes that throwable's stack trace after the message.
        Log.e(tag, errorMessage, cause);
    }

    /**
     * Log warning level message
     * @param tag Log tag
     * @param warningMessage message to log
     */
    void warning(String tag, String warningMessage){
        Log.w(tag, warningMessage);
    }

    /** Info level messages are not printed. */
    void info(String tag, String infoMessage){
    }

    /** Debug level messages are not printed. */
    void debug(String tag, String debugMessage){
    }

    /** Verbose level messages are not printed. */
    void verbose(String tag, String verboseMessage){
    }
}
