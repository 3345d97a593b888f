/*
 * Runs the stage and About screens against a simulated speaker from SpeakerRig and checks the
 * drawer's indicator toggles, the console-off and not-paired screens, and the About screen. Each
 * test creates a SpeakerRig before SpeakerRig.launch starts StageActivity. Taps go through
 * Screens.tap, and SpeakerRig.run is called after each action before the speaker's buttonState
 * bits or the views are checked.
 */
package com.fennolor.apps.sbxmegaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.sdk.protocol.command.HardwareButton;
import com.fennolor.testing.Screens;
import com.fennolor.testing.SpeakerRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/** Stage's drawer, its indicator toggles, the status screens and the About screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpeakerRig.SpeakerDevice.class, qualifiers = "w411dp-h891dp")
public class DrawerAndAboutTest {
    /**
     * Resolves a string resource, so texts are compared with what the app shows rather than with a
     * literal.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void theIndicatorTogglesActOnTheSpeakerAndFollowIt() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        StageActivity stage = SpeakerRig.launch(8);
        stage.drawerLayout.openDrawer(stage.drawerFrame, false);
        SpeakerRig.run(0.5);
        // The two arrays pair by index: each indicator view with the hardware button whose bit it
        // must set.
        int[] ids = {R.id.indicator_speaker_mute, R.id.indicator_mic_mute, R.id.indicator_axx, R.id.indicator_vxx};
        HardwareButton[] buttons = {HardwareButton.MASTER_MUTE, HardwareButton.MIC_MUTE, HardwareButton.ROAR,
                HardwareButton.VOICE_FOCUS};
        for (int i = 0; i < ids.length; i++) {
            Screens.tap(stage.findViewById(ids[i]));
            SpeakerRig.run(1);
            // After each tap, both the speaker's state bit and the view's selected flag must be
            // set, so the view follows the speaker.
            assertTrue(buttons[i].name(), (rig.speaker.buttonState & buttons[i].getMask()) != 0);
            assertTrue(buttons[i].name(), stage.findViewById(ids[i]).isSelected());
        }
        // a second tap turns the button off again
        Screens.tap(stage.findViewById(R.id.indicator_mic_mute));
        SpeakerRig.run(1);
        assertEquals(0, rig.speaker.buttonState & HardwareButton.MIC_MUTE.getMask());
        assertTrue(!stage.findViewById(R.id.indicator_mic_mute).isSelected());
        // a press on the speaker's own master mute button shows in the drawer
        rig.speaker.press(8);
        SpeakerRig.run(1);
        // The loop turned master mute on, so the speaker's own press turns it off, and the
        // indicator must lose its selection.
        assertTrue(!stage.findViewById(R.id.indicator_speaker_mute).isSelected());
    }

    @Test
    public void theConsoleOffScreenTurnsTheMegaphoneOn() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        // With every button bit cleared, the stage shows the console-off text instead of the
        // cards.
        rig.speaker.buttonState = 0;
        StageActivity stage = SpeakerRig.launch(8);
        assertTrue(Screens.middle(stage).toString(), Screens.middle(stage).contains(string(R.string.console_off)));
        Screens.tap(stage.findViewById(R.id.empty_button));
        SpeakerRig.run(4);
        // The tap must set the megaphone bit, after which the usual cards appear.
        assertTrue((rig.speaker.buttonState & HardwareButton.MEGAPHONE.getMask()) != 0);
        StartTest.assertShowsTheCards(stage);
    }

    @Test
    public void anUnpairedPhoneShowsTheNotPairedScreen() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        // Clearing the bonded devices and removing the rig's device from the A2DP shadow leaves
        // the phone unpaired.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>());
        shadowOf(SpeakerRig.a2dp).removeDevice(rig.device);
        StageActivity stage = SpeakerRig.launch(30);
        assertTrue(Screens.texts(stage).toString(), Screens.texts(stage).contains(string(R.string.offline_no_pair)));
        StartTest.assertShowsTheCards(stage);
    }

    @Test
    public void aboutShowsTheSpeakerItsTogglesActAndBackReturnsToStage() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        StageActivity stage = SpeakerRig.launch(8);
        stage.drawerLayout.openDrawer(stage.drawerFrame, false);
        SpeakerRig.run(0.5);
        ListView drawer = (ListView) stage.findViewById(R.id.drawer_list);
        // The About row is found by its key in the drawer adapter rather than by a fixed position.
        Screens.tap(drawer.getChildAt(stage.drawerAdapter.indexOf("about")));
        // Robolectric records the started intent without opening the activity, so the test builds
        // AboutActivity from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        SpeakerRig.run(3);
        assertTrue(Screens.texts(aboutScreen).toString(), Screens.texts(aboutScreen).contains("Version 1.0"));
        // The About screen's drawer shows the rig's device name.
        assertEquals("iRoar", ((TextView) aboutScreen.findViewById(R.id.drawer_devicename_text)).getText().toString());

        aboutScreen.drawerLayout.openDrawer(aboutScreen.drawerFrame, false);
        Screens.tap(aboutScreen.findViewById(R.id.indicator_vxx));
        SpeakerRig.run(1);
        // The toggles also work from the About screen's own drawer.
        assertTrue((rig.speaker.buttonState & HardwareButton.VOICE_FOCUS.getMask()) != 0);
        aboutScreen.drawerLayout.closeDrawer(aboutScreen.drawerFrame, false);

        aboutScreen.onBackPressed();
        // Back from About starts StageActivity again, seen as the next recorded intent.
        assertEquals(StageActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
