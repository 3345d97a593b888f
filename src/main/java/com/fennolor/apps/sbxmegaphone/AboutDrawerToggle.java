/*
 * Connects the about screen's navigation drawer to the action bar toggle and keeps the activity in
 * step with drawer movement. Opening or closing the drawer refreshes the activity title and
 * rebuilds its options menu. When the drawer enters the idle, dragging or settling state, the list
 * row keyed "about" is selected and checked, so the about entry stays marked while the drawer is
 * in use.
 */
package com.fennolor.apps.sbxmegaphone;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

class AboutDrawerToggle extends ActionBarDrawerToggle {
    final AboutActivity activity;

    AboutDrawerToggle(AboutActivity parentActivity, Activity activity, DrawerLayout drawerLayout, int openRes, int closeRes) {
        super(activity, drawerLayout, openRes, closeRes);
        this.activity = parentActivity;
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        this.activity.refreshTitle();
        this.activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        this.activity.refreshTitle();
        this.activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        // The three state branches do the same work. If "about" is not among the keys, indexOf
        // returns -1 and that value is passed straight to setSelection and setItemChecked.
        if (newState == DrawerLayout.STATE_IDLE && this.activity.drawerAdapter != null) {
            int m = this.activity.drawerAdapter.indexOf("about");
            this.activity.drawerList.setSelection(m);
            this.activity.drawerList.setItemChecked(m, true);
        }
        if (newState == DrawerLayout.STATE_DRAGGING && this.activity.drawerAdapter != null) {
            int m = this.activity.drawerAdapter.indexOf("about");
            this.activity.drawerList.setSelection(m);
            this.activity.drawerList.setItemChecked(m, true);
        }
        if (newState == DrawerLayout.STATE_SETTLING && this.activity.drawerAdapter != null) {
            int m = this.activity.drawerAdapter.indexOf("about");
            this.activity.drawerList.setSelection(m);
            this.activity.drawerList.setItemChecked(m, true);
        }
    }
}
