package com.fennolor.apps.sbxmegaphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.fennolor.testing.Screens;
import com.fennolor.testing.SpeakerRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The app started with its speaker paired but not connected. (A class of its own: one start a JVM.) */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerRig.SpeakerDevice.class)
public class StartWithoutSpeakerTest {
    @Test
    public void withNoSpeakerConnectedStageShowsTheNoDeviceScreen() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        shadowOf(SpeakerRig.a2dp).removeDevice(rig.device);
        List<String> texts = Screens.texts(SpeakerRig.launch(30));
        assertTrue(texts.toString(), texts.contains(string(R.string.offline_no_speaker)));
    }

    private static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
