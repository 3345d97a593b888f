/*
 * Gives the stage pager a shrink-and-fade slide and darkens the pager's background while a swipe
 * is in progress. Pages wholly off-screen are reset to full size and opacity. Pages partly on
 * screen are scaled between 0.85 and 1, shifted toward the center and faded between half and full
 * opacity. The background becomes a top-to-bottom black gradient whose strength peaks halfway
 * through a swipe and is removed when a page rests exactly in place.
 */
package com.fennolor.apps.sbxmegaphone;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;

public class StagePageTransformer implements ViewPager.PageTransformer {
    final StageActivity activity;

    public StagePageTransformer(StageActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // A page at exactly -1 also falls into this branch.
        if (position <= -1) { // (-Infinity,-1]
            // This page is way off-screen to the left.
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setAlpha(1);

        } else if (position < 1) { // (-1,1)
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = 0.85f;
            // scale is 1 minus the distance from center, floored at 0.85. Position 0.1 gives 0.9,
            // and position 0.5 gives 0.85. Alpha at scale 0.9 is 0.5 + (0.05/0.15)*0.5, which is
            // about 0.67.
            float scale = Math.max(scaleFactor, 1 - Math.abs(position));
            // For a 1000 by 2000 page at scale 0.9, vertMargin is 100 and horzMargin is 50. The
            // translation is then 50 - 100/2 = 0, so a taller page is shifted less.
            float vertMargin = pageHeight * (1 - scale) / 2;
            float horzMargin = pageWidth * (1 - scale) / 2;
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin/2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin/2);
            }

            // Scale the page down (between scaleFactor and 1)
            view.setScaleX(scale);
            view.setScaleY(scale);

            // Fade the page relative to its size.
            view.setAlpha(0.5f + (((scale - scaleFactor) / (1 - scaleFactor)) * 0.5f));

            if (this.activity.viewPager != null) {
                // fade folds the distance into the range 0 to 0.5, peaking mid-swipe. A distance
                // of 0.7 becomes 0.3.
                float fade = Math.abs(position);
                fade = Math.min(1f, fade);
                if (fade > 0.5f) {
                    fade = 1f - fade;
                }

                // Only a page sitting exactly at 0 clears the background. Above 0.4 the full 0x88
                // alpha gradient is used.
                if (position == 0f) {
                    this.activity.viewPager.setBackgroundDrawable(null);

                } else if (fade > 0.4f) {
                    // 0x88000000 = -2013265920
                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] { 0, -2013265920, -2013265920 });
                    // Moves the gradient's center to 20% of the height, so the dark part begins
                    // near the top.
                    background.setGradientCenter(0.5f, 0.2f);
                    this.activity.viewPager.setBackgroundDrawable(background);

                } else {
                    // Alpha grows linearly up to 0x88 at fade 0.4. For example, fade 0.2 gives
                    // 136*0.5 = 68.
                    int alpha = (int)(0x88 * fade / 0.4f);
                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] { 0, Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 0, 0, 0) });
                    background.setGradientCenter(0.5f, 0.2f);
                    this.activity.viewPager.setBackgroundDrawable(background);
                }
            }

        } else { // [1,+Infinity)
            // This page is way off-screen to the right.
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setAlpha(1);
        }
    }
}
