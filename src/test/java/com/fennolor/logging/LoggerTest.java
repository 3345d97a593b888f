/*
 * Checks Logger's output through Robolectric's ShadowLog. Of six calls under tag T, only the
 * warning and the error with a cause reach the log, and the error with a null message is dropped.
 */
package com.fennolor.logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoggerTest {
    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("T");
    }

    @Test
    public void releaseLoggerPrintsOnlyErrorsAndWarningsAndDropsNullMessages() {
        Logger.debug("T", "d");
        Logger.info("T", "i");
        Logger.verbose("T", "v");
        Logger.error("T", null);
        Logger.warning("T", "w");
        Logger.errorWithCause("T", "e", new RuntimeException("cause"));
        // The two entries come in call order: the warning first, then the error, which carries the
        // throwable that was passed in.
        assertEquals(2, logs().size());
        assertEquals(Log.WARN, logs().get(0).type);
        assertEquals("cause", logs().get(1).throwable.getMessage());
    }
}
