/*
 * Turns off the default Bluetooth adapter after building the rig and before launching Stage. It
 * then expects the no-Bluetooth message while the card list still fills the middle of the screen,
 * reusing StartTest's check.
 */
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

/** The app started with Bluetooth off. (A JVM of its own: the app keeps the adapter it first finds.) */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpeakerRig.SpeakerDevice.class, qualifiers = "w411dp-h891dp")
public class StartWithBluetoothOffTest {
    @Test
    public void withBluetoothOffStageShowsTheBluetoothErrorScreen() throws Exception {
        new SpeakerRig("iRoar");
        // Placed between building the rig and launching Stage, so the adapter is already disabled
        // the first time the app looks at it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        StageActivity stage = SpeakerRig.launch(30);
        assertTrue(Screens.texts(stage).toString(), Screens.texts(stage).contains(string(R.string.offline_no_bluetooth)));
        StartTest.assertShowsTheCards(stage);
    }

    private static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
