/*
 * A start-up walkthrough rather than an assertion test. It runs the splash activity, then Stage,
 * then Stage with its drawer open. After each step it writes a PNG of the screen under
 * target/screens/ and prints the activity's name and every visible text. The xxhdpi qualifier
 * makes the pictures render at a phone's density.
 */
package com.fennolor.apps.sbxmegaphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fennolor.testing.Screens;
import com.fennolor.testing.SpeakerRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app here as a phone does (README: the start command): the launcher activity under
 * the app's own SbxApplication, a paired and A2DP-connected speaker answered by the speaker
 * stand-in. Prints what each screen shows and saves a picture of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerRig.SpeakerDevice.class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The name picks the file: for example, "2-stage" gives target/screens/2-stage.png. Each text
     * is printed on its own indented line under the activity's simple name.
     */
    private static void show(Activity activity, String name) throws Exception {
        File picture = new File("target/screens/" + name + ".png");
        Screens.save(activity, picture);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + picture + ")");
        for (String text : Screens.texts(activity)) {
            System.out.println("   " + text);
        }
    }

    @Test
    public void start() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper by two seconds, so delayed work posted by the splash runs
        // before its picture is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        show(splash, "1-splash");
        StageActivity stage = SpeakerRig.launch(8);
        show(stage, "2-stage");
        // the drawer, after a press on the speaker's own master mute button
        stage.drawerLayout.openDrawer(stage.drawerFrame, false);
        rig.speaker.press(8);
        SpeakerRig.run(1);
        show(stage, "3-drawer");
    }
}
