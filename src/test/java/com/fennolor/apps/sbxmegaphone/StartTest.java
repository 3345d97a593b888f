/*
 * Launches Stage through SpeakerRig and checks which offline message, if any, is shown, and that
 * the card list stays in the middle of the screen in every case. To take the A2DP connection away
 * or give it back, the test first edits the shadow A2DP profile's device list, then broadcasts
 * ACTION_CONNECTION_STATE_CHANGED. That way a later query of the profile agrees with the state the
 * broadcast announced.
 */
package com.fennolor.apps.sbxmegaphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.fennolor.testing.Screens;
import com.fennolor.testing.SpeakerRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The app started from its launcher activity, as a phone starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpeakerRig.SpeakerDevice.class, qualifiers = "w411dp-h891dp")
public class StartTest {
    @Test
    public void withTheSpeakerConnectedStageShowsTheCardsAndTheSpeakersName() throws Exception {
        new SpeakerRig("iRoar");
        StageActivity stage = SpeakerRig.launch(8);
        assertShowsTheCards(stage);
        assertTrue(Screens.texts(stage).toString(), Screens.texts(stage).contains("iRoar"));
    }

    @Test
    public void withNoSpeakerConnectedStageShowsTheNoDeviceScreen() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        shadowOf(SpeakerRig.a2dp).removeDevice(rig.device);
        // 30 rather than 8: a launch with no connected speaker is given longer to settle before
        // the no-speaker text is checked.
        StageActivity stage = SpeakerRig.launch(30);
        assertTrue(Screens.texts(stage).toString(), Screens.texts(stage).contains(string(R.string.offline_no_speaker)));
        assertShowsTheCards(stage);
    }

    @Test
    public void whenTheSpeakerComesBackStageShowsItsCardsAgain() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        StageActivity stage = SpeakerRig.launch(8);
        // Removed before the broadcast, so the profile already lists no device when the app
        // handles the disconnect.
        shadowOf(SpeakerRig.a2dp).removeDevice(rig.device);
        a2dpChanged(rig, BluetoothProfile.STATE_DISCONNECTED);
        SpeakerRig.run(8);
        assertTrue(Screens.texts(stage).toString(), Screens.texts(stage).contains(string(R.string.offline_no_speaker)));

        shadowOf(SpeakerRig.a2dp).addDevice(rig.device, BluetoothProfile.STATE_CONNECTED);
        a2dpChanged(rig, BluetoothProfile.STATE_CONNECTED);
        SpeakerRig.run(8);
        // The message must be gone only after both the re-added device and the CONNECTED broadcast
        // have been handled.
        assertTrue(Screens.texts(stage).toString(), !Screens.texts(stage).contains(string(R.string.offline_no_speaker)));
        assertShowsTheCards(stage);
    }

    /**
     * Sends the system A2DP connection-state broadcast through the application, with the rig's
     * device as EXTRA_DEVICE and the given state as EXTRA_STATE.
     */
    private static void a2dpChanged(SpeakerRig rig, int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, rig.device).putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    /** The middle of the screen shows the card list, not the console-off view. */
    static void assertShowsTheCards(StageActivity stage) {
        // Only the middle region is checked: both card titles must be there and the console-off
        // text absent. An offline message shown elsewhere on the screen therefore does not fail
        // this check.
        List<String> middle = Screens.middle(stage);
        assertTrue(middle.toString(), middle.contains("Megaphone Morph") && middle.contains("RapidTalk"));
        assertTrue(middle.toString(), !middle.contains(string(R.string.console_off)));
    }

    /**
     * Resolves the resource through the application, so assertions compare against the text the
     * app itself shows under the configured qualifiers.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
