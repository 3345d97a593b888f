/*
 * Feeds the stage pager views that already live in the activity layout instead of inflating new
 * ones. instantiateItem moves the activity's pagerView3 out of the root FrameLayout into the
 * pager, resets its transforms and shows it. destroyItem does the reverse: it parks the view,
 * invisible and untransformed, back in the root and raises the pager. Tab titles and colors are
 * defined only for page 0. setPrimaryItem collapses an open selection panel when a page other than
 * currentTab becomes primary. saveState returns null, so no pager state survives a restore.
 */
package com.fennolor.apps.sbxmegaphone;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fennolor.apps.sbxmegaphone.widget.PagerSlidingTabStrip;

class StagePagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.TextTabProvider {
    final StageActivity activity;

    StagePagerAdapter(StageActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[ViewPagerAdapter.destroyItem] " + position);
        // object is the view returned by instantiateItem, because isViewFromObject matches pages
        // by identity.
        View view = (View) object;
        ((ViewPager) container).removeView(view);

        FrameLayout root = (FrameLayout) this.activity.findViewById(R.id.rootview);
        if (view != null) {
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setAlpha(1);
            // StagePageTransformer leaves scale, translation and alpha on a page, so these are
            // reset before the view is parked invisibly in the root.
            view.setVisibility(View.INVISIBLE);
        }
        if (root != null) {
            // The view is added back to the root, and the pager is then raised within its parent's
            // drawing order.
            root.addView(view);
            ((ViewPager) container).bringToFront();
        }
    }

    @Override
    public int getCount() {
        // The page count is read live from activity.pageCount each time the pager asks.
        return this.activity.pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[ViewPagerAdapter.getPageTitle]");
        // Pages other than 0 get an empty title and the fully transparent color 0x00000000.
        if (position == 0) {
            return this.activity.getString(R.string.megaphone);
        } else {
            return "";
        }
    }

    @Override
    public int getPageTitleColor(int position, boolean isSelected) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[ViewPagerAdapter.getPageTitleColor]");
        if (position == 0) {
            // The selected tab is orange and an unselected tab is white. Both use full alpha 0xFF
            // while deviceState.active is true and the dimmer 0x59 alpha otherwise.
            return isSelected ? (this.activity.deviceState.active ? 0xFFF7920C : 0x59F7920C)
                    : (this.activity.deviceState.active ? 0xFFFFFFFF : 0x59FFFFFF);
        } else {
            return 0x00000000;
        }
    }

    @Override
    public float getPageWidth(int position) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[ViewPagerAdapter.getPageWidth]");
        // Each page fills the whole width of the pager.
        return 1f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[ViewPagerAdapter.instantiateItem] " + position);
        View view;
        if (position == 0) {
            view = this.activity.pagerView3;
        } else {
            view = this.activity.pagerView3;
        }

        // The view is detached from the root first, because a view can have only one parent and
        // the addView below would throw if it still had one.
        FrameLayout root = (FrameLayout) this.activity.findViewById(R.id.rootview);
        if (root != null) {
            root.removeView(view);
        }
        if (view != null) {
            view.setTranslationX(0F);
            view.setScaleX(1F);
            view.setScaleY(1F);
            view.setAlpha(1F);
            view.setVisibility(View.VISIBLE);
        }

        ((ViewPager) container).addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[ViewPagerAdapter.isViewFromObject]");
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[ViewPagerAdapter.restoreState]");
    }

    @Override
    public Parcelable saveState() {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[ViewPagerAdapter.saveState]");
        return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[ViewPagerAdapter.setPrimaryItem] " + position);

        // A positive panelState with a move to a page other than currentTab collapses the
        // selection panel.
        if (this.activity.panelState > 0 && position != this.activity.currentTab) {
            this.activity.collapseSelectionPanel();
        }
        // Inside this branch panelState is 0, so applyPanelLayout always receives false here.
        if (this.activity.panelState == 0 && (position == 0)) {
            this.activity.applyPanelLayout(this.activity.panelState > 0 ? true : false);
        }
    }
}
