/*
 * Handles taps on navigation drawer rows by the name the drawer adapter reports for the tapped
 * position. "bluetooth_settings" opens the system Bluetooth settings, "about" starts
 * `AboutActivity` with a fade transition, and "console" or any other name launches nothing.
 * Afterwards the drawer is closed whenever the layout exists.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    final StageActivity activity;

    DrawerItemClickListener(StageActivity a) {
        activity = a;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // With no adapter, no name can be resolved, so nothing is launched and only the drawer
        // close below runs.
        if (activity.drawerAdapter == null
                || !activity.drawerAdapter.nameAt(position).equals("console")) {
            if (activity.drawerAdapter != null
                    && activity.drawerAdapter.nameAt(position).equals(
                            "bluetooth_settings")) {
                try {
                    Intent i = new Intent(
                            "android.settings.BLUETOOTH_SETTINGS");
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.drawerAdapter != null
                    && activity.drawerAdapter.nameAt(position).equals(
                            "about")) {
                try {
                    Intent i = new Intent(activity.context,
                            AboutActivity.class);
                    // `CLEAR_TOP` makes an `AboutActivity` already in the task come forward, with
                    // anything above it closed, instead of a new copy being stacked.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                    // This must follow `startActivity` so the fade animations apply to this
                    // transition.
                    activity.overridePendingTransition(R.anim.activity_fadein,
                            R.anim.activity_fadeout);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // This runs after any tap, including "console", unmatched names and failed launches, so
        // the drawer always closes when a layout exists.
        if (activity.drawerLayout != null) {
            activity.drawerLayout.closeDrawer(activity.drawerFrame);
        }
    }
}
