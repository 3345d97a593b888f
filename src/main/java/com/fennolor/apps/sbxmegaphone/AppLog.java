/*
 * Thin static wrappers that send the app's log calls, each with a tag and message, to the shared
 * Logger. Info goes out at Logger's verbose level and notices at its error level. Errors pass
 * their Throwable along as the cause.
 */
package com.fennolor.apps.sbxmegaphone;

import com.fennolor.logging.Logger;

public final class AppLog
    {
    /****************************************************************************************
     * log functions
     ****************************************************************************************/

    public static void logInfo(String tag, String msg)
        {
        Logger.verbose(tag, msg);
        }
    

    public static void logError (String tag, String msg, Throwable e)
        {
        Logger.errorWithCause(tag, msg, e);
        }

    public static void logDebug (String tag, String msg)
        {
        Logger.debug(tag, msg);
        }

    public static void logWarning (String tag, String msg)
        {
        Logger.warning(tag, msg);
        }

    public static void logNotice (String tag, String msg)
        {
        Logger.error(tag, msg);
        }
    }
