/*
 * Drives AppUsageTracker with a screen report, a device-name event and an app exit, then reads the
 * dispatched analytics hits from the Robolectric log to check that each carries the values it was
 * given.
 */
package com.fennolor.apps.sbxmegaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Screen and event reports reach the analytics client with what the app gave. */
@RunWith(RobolectricTestRunner.class)
public class AppUsageTrackerTest {
    @Test
    public void screenAndEventReportsAreDispatched() {
        SbxApplication app = (SbxApplication) RuntimeEnvironment.getApplication();
        AppUsageTracker.reportScreen(app, "Megaphone View");
        AppUsageTracker.reportDeviceName(app, "iRoar");
        AppUsageTracker.reportAppExit(app);

        // Only log lines for the analytics tag that start with the dispatch marker count as hits.
        List<String> hits = ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("hit dispatched")).collect(Collectors.toList());
        // Three reports give two hits, so the exit report is expected to produce none.
        assertEquals(2, hits.size());
        for (String part : new String[] {"type=screenview", "screen=Megaphone View", "tracker=UA-00000000-1",
                "app=iRoar Megaphone"}) {
            assertTrue(part, hits.get(0).contains(part));
        }
        for (String part : new String[] {"type=event", "category=Usage", "action=Device Name", "label=iRoar", "value=0"}) {
            assertTrue(part, hits.get(1).contains(part));
        }
        // The event hit must not carry the screen field from the first report.
        assertTrue(!hits.get(1).contains("screen="));
    }
}
