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
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The app started from its launcher activity, as a phone starts it, with the speaker connected. */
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
}
