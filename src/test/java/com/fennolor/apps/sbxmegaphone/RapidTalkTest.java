/*
 * Robolectric tests of the RapidTalk card on Stage. Each test builds a SpeakerRig for a speaker
 * named "iRoar" before openTheCard launches Stage. Tapping the card's profiles must leave a
 * different set of reverb values on the speaker for each profile. The selection block's visibility
 * follows the speaker's fwMinor, whether that value is set before launch or changed between two
 * presses of button 18.
 */
package com.fennolor.apps.sbxmegaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fennolor.testing.Screens;
import com.fennolor.testing.SpeakerRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The RapidTalk card and its voice profiles, driven from Stage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpeakerRig.SpeakerDevice.class, qualifiers = "w411dp-h891dp")
public class RapidTalkTest {
    /**
     * Launches Stage, taps the second visible row of the main list (child index 1), then runs the
     * rig for 2 so the card's views are in place before callers look them up.
     */
    private StageActivity openTheCard() throws Exception {
        StageActivity stage = SpeakerRig.launch(8);
        Screens.tap(((ListView) stage.findViewById(R.id.mainlist)).getChildAt(1));
        SpeakerRig.run(2);
        return stage;
    }

    @Test
    public void eachProfileSendsItsOwnReverb() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        StageActivity stage = openTheCard();
        // The message argument prints every text on screen, so a failure shows what was there
        // instead.
        assertTrue(Screens.texts(stage).toString(), Screens.texts(stage).containsAll(Arrays.asList("Speech", "Speech+", "Singing")));
        AbsListView grid = (AbsListView) stage.findViewById(R.id.selectiongrid);
        Set<List<Integer>> sent = new HashSet<List<Integer>>();
        // The order 1, 2, 0 taps the first grid item last, after two others, so every tap changes
        // the selection. After each tap, the five reverb fields are captured as one list.
        for (int position : new int[] {1, 2, 0}) {
            Screens.tap(grid.getChildAt(position).findViewById(R.id.item_card));
            SpeakerRig.run(1);
            sent.add(Arrays.asList(rig.speaker.reverbEnabled, rig.speaker.reverbDry, rig.speaker.reverbWet,
                    rig.speaker.reverbRoom, rig.speaker.reverbRt60));
        }
        // A set keeps equal lists only once, so 3 means no two profiles sent the same five values.
        // Two identical profiles would give 2.
        assertEquals(3, sent.size());
    }

    @Test
    public void theMegaphoneButtonPressedOnTheSpeakerReadsTheModuleAgain() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        StageActivity stage = openTheCard();
        // Hidden before the change, so the VISIBLE asserted later can only come from the module
        // being read again.
        assertEquals(View.GONE, stage.findViewById(R.id.selection_block).getVisibility());
        rig.speaker.press(18); // the megaphone off, its module changed, and on again
        SpeakerRig.run(1);
        // fwMinor changes between the two presses, so only a read made after the second press can
        // see 4.
        rig.speaker.fwMinor = 4;
        rig.speaker.press(18);
        SpeakerRig.run(2);
        assertEquals(View.VISIBLE, stage.findViewById(R.id.selection_block).getVisibility());
    }

    @Test
    public void anOldMegaphoneModuleShowsTheFirmwareNotice() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        rig.speaker.fwMinor = 4;
        StageActivity stage = openTheCard();
        assertEquals(View.VISIBLE, stage.findViewById(R.id.selection_block).getVisibility());
    }
}
