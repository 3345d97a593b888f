/*
 * Overrides LogcatLogger's three lowest levels to pass straight to the matching android.util.Log
 * calls, with tag and message unchanged.
 */
package com.fennolor.logging;

import android.util.Log;

/**
 * Logcat based logging class for debug builds.
 *
 * Prints every level, INFO, DEBUG and VERBOSE included.
 */
class DebugLogcatLogger extends LogcatLogger {
    @Override
    void info(String tag, String infoMessage){
        Log.i(tag, infoMessage);
    }

    @Override
    void debug(String tag, String debugMessage){
        Log.d(tag, debugMessage);
    }

    @Override
    void verbose(String tag, String verboseMessage){
        Log.v(tag, verboseMessage);
    }
}
