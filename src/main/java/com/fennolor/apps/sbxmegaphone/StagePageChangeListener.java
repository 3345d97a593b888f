/*
 * Keeps the pager's latest scroll position in currentPage and its fractional offset in
 * currentOffset. Changes of scroll state and page selections are received but do nothing.
 */
package com.fennolor.apps.sbxmegaphone;

import android.support.v4.view.ViewPager;

class StagePageChangeListener implements ViewPager.OnPageChangeListener {
    final StageActivity activity;
    private int currentPage;
    private float currentOffset;

    StagePageChangeListener(StageActivity parentActivity) {
        this.activity = parentActivity;
        currentPage = 0;
        currentOffset = 0f;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // position is the index of the leftmost visible page. positionOffset, from 0 up to but not
        // including 1, is how far the following page has scrolled into view.
        currentPage = position;
        currentOffset = positionOffset;
    }

    @Override
    public void onPageSelected(int position) {
    }
}
