/*
 * Reads and drives Robolectric activities by walking their view tree from the window's decor view.
 * texts and middle both gather with collect, a parent-first walk that skips invisible views with
 * their subtrees and skips empty texts. middle first narrows the walk to the group that groupAt
 * finds under the screen's centre. tap sends a down and an up touch at a view's centre through the
 * root view, running the main looper before and after. save renders the decor view into a PNG.
 */
package com.fennolor.testing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** What a screen shows: its visible texts, and a picture of it. */
public class Screens {
    /** The texts of the visible text views, in the order they are laid out. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts of what the middle of the screen shows: the innermost group drawn on top there. */
    public static List<String> middle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collect(groupAt(root, root.getWidth() / 2, root.getHeight() / 2), texts);
        return texts;
    }

    private static View groupAt(View view, int x, int y) {
        // Children are tried last to first, so the one drawn on top wins. For a view that is not a
        // group, the loop starts at -1 and the view itself is returned.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View child = ((ViewGroup) view).getChildAt(i);
            int[] at = new int[2];
            child.getLocationInWindow(at);
            // The point and the child bounds are both in window coordinates. A hit on a group goes
            // deeper, while a hit on a leaf ends the search at its parent group.
            if (child.getVisibility() == View.VISIBLE && x >= at[0] && y >= at[1]
                    && x < at[0] + child.getWidth() && y < at[1] + child.getHeight()) {
                return child instanceof ViewGroup ? groupAt(child, x, y) : view;
            }
        }
        return view;
    }

    /** A finger's tap at the middle of what the view draws, given to its window as a touch. */
    public static void tap(View view) {
        // Idling first runs pending layout, so the location and size read next are current.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 80 ms after the down, and both share the same downTime.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        // Advances 300 ms of simulated time, so click handling the view posts to the main looper
        // has run before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank or hint-only fields add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, because createBitmap rejects a zero width or height, as a view not yet
        // laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
