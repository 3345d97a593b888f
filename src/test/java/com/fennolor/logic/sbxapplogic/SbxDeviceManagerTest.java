package com.fennolor.logic.sbxapplogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fennolor.apps.sbxmegaphone.SupportedDeviceMatcher;
import com.fennolor.testing.SpeakerRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Connecting to the speaker through SbxDeviceManager, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SpeakerRig.SpeakerDevice.class)
public class SbxDeviceManagerTest {
    private static final String ACTION = "com.fennolor.logic.sbxapplogic.action.";

    static { com.fennolor.logging.LogFlags.useDebugLogger = true; org.robolectric.shadows.ShadowLog.stream = System.out; }
    private SbxDeviceManager start(SpeakerRig rig) {
        SbxDeviceManager manager = SbxDeviceManager.create();
        manager.init(RuntimeEnvironment.getApplication(), SupportedDeviceMatcher.getInstance());
        manager.attach("Stage", false);
        SbxDeviceManager.bind(RuntimeEnvironment.getApplication());
        manager.refresh();
        return manager;
    }

    @Test
    public void connectsIdentifiesTakesControlAndReadsTheSpeaker() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar").listen(ACTION + "REFRESH_HW_BUTTON", ACTION + "REFRESH_BATTERY_INFO");
        rig.speaker.buttonState = 1 << 17;
        rig.speaker.batteryLevel = 64;
        SbxDeviceManager manager = start(rig);
        DeviceState state = manager.getDeviceState();
        SpeakerRig.await(() -> state.batteryLevel == 64 && rig.broadcasts.contains(ACTION + "REFRESH_BATTERY_INFO"), 10000);

        assertTrue(manager.isConnected());
        assertEquals("iRoar", state.deviceName);
        assertEquals(rig.device.getAddress(), state.deviceAddress);
        assertEquals("1.21.01", state.serialNumber);
        assertTrue(rig.speaker.controlGranted);
        assertTrue(state.sending);
        assertTrue(rig.broadcasts.contains(ACTION + "REFRESH_HW_BUTTON"));
    }
}
