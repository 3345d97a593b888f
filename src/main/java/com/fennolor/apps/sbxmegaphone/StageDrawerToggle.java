/*
 * Drawer toggle that keeps the activity's navigation and options menu in step with the drawer.
 * Closing calls `updateNavigation(true, true)` and opening calls `updateNavigation(false, false)`,
 * and both invalidate the options menu. On the idle, dragging and settling states, the drawer
 * list's selection and checked item are reset to the "console" entry.
 */
package com.fennolor.apps.sbxmegaphone;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

class StageDrawerToggle extends ActionBarDrawerToggle {

    final StageActivity activity;

    StageDrawerToggle(StageActivity activity,
            Activity hostActivity, DrawerLayout drawerLayout,
            int openDrawerContentDescRes,
            int closeDrawerContentDescRes) {
        // The host `Activity` goes to the base toggle, while the `StageActivity` reference is kept
        // for navigation and menu updates.
        super(hostActivity, drawerLayout, openDrawerContentDescRes,
                closeDrawerContentDescRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        activity.updateNavigation(true, true);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        activity.updateNavigation(false, false);
        activity.invalidateOptionsMenu(); // Creates call to
                           // onPrepareOptionsMenu()
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Only delegates to the base class, which updates the toggle icon as the drawer slides.
        super.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        // The three state branches do the same thing, so the highlight returns to "console"
        // whichever row was tapped.
        if (newState == DrawerLayout.STATE_IDLE) {
            if (activity.drawerAdapter != null) {
                int contentIndex = activity.drawerAdapter.indexOf("console");
                activity.drawerList.setSelection(contentIndex);
                activity.drawerList.setItemChecked(contentIndex, true);
            }
        }

        if (newState == DrawerLayout.STATE_DRAGGING) {
            if (activity.drawerAdapter != null) {
                int contentIndex = activity.drawerAdapter.indexOf("console");
                activity.drawerList.setSelection(contentIndex);
                activity.drawerList.setItemChecked(contentIndex, true);
            }
        }

        if (newState == DrawerLayout.STATE_SETTLING) {
            if (activity.drawerAdapter != null) {
                int contentIndex = activity.drawerAdapter.indexOf("console");
                activity.drawerList.setSelection(contentIndex);
                activity.drawerList.setItemChecked(contentIndex, true);
            }
        }
    }

}
