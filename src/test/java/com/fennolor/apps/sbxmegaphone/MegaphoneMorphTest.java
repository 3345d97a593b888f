/*
 * Opens the first card of the stage's main list against a simulated speaker and checks its effect
 * grid. The tests cover opening and closing the grid, setting an effect by tap, ignoring taps
 * while the megaphone is off, keeping a dragged order across a relaunch, the shortcut popup and
 * the preview toggle. The rig and stage fields are shared by the helpers, so openTheCard must run
 * before grid or tap is used. Every action is followed by SpeakerRig.run before the speaker's
 * fields are read.
 */
package com.fennolor.apps.sbxmegaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The Megaphone Morph card and its effects, driven from Stage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpeakerRig.SpeakerDevice.class, qualifiers = "w411dp-h891dp")
public class MegaphoneMorphTest {
    private SpeakerRig rig;
    private StageActivity stage;

    /** Starts with the speaker and opens the card. */
    private void openTheCard(SpeakerRig rig) throws Exception {
        this.rig = rig;
        stage = SpeakerRig.launch(8);
        openCard();
    }

    private void openCard() throws Exception {
        Screens.tap(((ListView) stage.findViewById(R.id.mainlist)).getChildAt(0));
        SpeakerRig.run(2);
    }

    private AbsListView grid() {
        return (AbsListView) stage.findViewById(R.id.selectiongrid);
    }

    private void tap(int position) throws Exception {
        // Taps the item_card view inside the cell at position, then lets the exchange with the
        // speaker run.
        Screens.tap(grid().getChildAt(position).findViewById(R.id.item_card));
        SpeakerRig.run(1);
    }

    @Test
    public void theCardOpensTheEffectsAndBackClosesThem() throws Exception {
        openTheCard(new SpeakerRig("iRoar"));
        assertTrue(Screens.texts(stage).toString(), Screens.texts(stage).contains("Female to Male"));
        stage.onBackPressed();
        SpeakerRig.run(2);
        assertTrue(Screens.texts(stage).toString(), !Screens.texts(stage).contains("Female to Male"));
    }

    @Test
    public void aTappedEffectIsSetOnTheSpeaker() throws Exception {
        openTheCard(new SpeakerRig("iRoar"));
        tap(4);
        // The tapped grid position becomes the speaker's active preset in slot 2.
        assertEquals(4, rig.speaker.activePreset[2]);
    }

    @Test
    public void aTapWhileTheMegaphoneIsOffChangesNothing() throws Exception {
        openTheCard(new SpeakerRig("iRoar"));
        rig.speaker.press(18); // the megaphone, off on the speaker
        SpeakerRig.run(1);
        tap(4);
        // With the megaphone turned off on the speaker, the tap leaves the preset at 0.
        assertEquals(0, rig.speaker.activePreset[2]);
    }

    @Test
    public void draggedEffectsKeepTheirOrderAfterARestart() throws Exception {
        openTheCard(new SpeakerRig("iRoar"));
        AbsListView grid = grid();
        // A long click on the first cell starts the drag; the move and the lift are both sent at
        // the centre of the fourth cell.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        View target = grid.getChildAt(3);
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        SpeakerRig.run(1);

        // Finishing and relaunching the stage shows the order as it is read back after a restart.
        stage.finish();
        stage = SpeakerRig.launch(8);
        openCard();
        List<String> texts = Screens.texts(stage);
        // The first assertion shows that the drag took effect, and the second that other effects
        // kept their relative order.
        assertTrue(texts.toString(), texts.indexOf("Neutral") > texts.indexOf("Scrappy Kid"));
        assertTrue(texts.toString(), texts.indexOf("Female to Male") < texts.indexOf("Male to Female"));
    }

    @Test
    public void theShortcutPopupSetsTheShortcut() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        // The speaker starts with effect 5 active, the same cell whose options button is tapped.
        rig.speaker.activePreset[2] = 5;
        openTheCard(rig);
        Screens.tap(grid().getChildAt(5).findViewById(R.id.item_options_btn));
        // button1 of the popup is the one expected to set the shortcut.
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.button1));
        SpeakerRig.run(1);
        assertEquals(5, rig.speaker.shortcutPreset);
    }

    @Test
    public void theActionBarTogglesThePreview() throws Exception {
        openTheCard(new SpeakerRig("iRoar"));
        Screens.tap(stage.findViewById(R.id.actionbar_voicepreview));
        SpeakerRig.run(1);
        // Each tap on the action bar preview button flips slot 2 of the speaker's preview state.
        assertEquals(1, rig.speaker.previewState[2]);
        Screens.tap(stage.findViewById(R.id.actionbar_voicepreview));
        SpeakerRig.run(1);
        assertEquals(0, rig.speaker.previewState[2]);
    }
}
