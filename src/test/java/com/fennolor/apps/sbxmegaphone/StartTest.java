package com.fennolor.apps.sbxmegaphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fennolor.testing.Screens;
import com.fennolor.testing.SpeakerRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        List<String> texts = Screens.texts(stage);
        assertTrue(texts.toString(), texts.contains("Megaphone Morph") && texts.contains("RapidTalk"));
        assertTrue(texts.toString(), texts.contains("iRoar"));
    }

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
