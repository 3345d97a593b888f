/*
 * Handles taps on the about screen's drawer rows by their key. "console" starts StageActivity with
 * a fade transition, and "bluetooth_settings" opens the system Bluetooth settings screen. In both
 * cases this activity then finishes even if the start failed, because the exceptions are only
 * printed. An "about" tap, or any other key, starts nothing.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class AboutItemClickListener implements AdapterView.OnItemClickListener {
    final AboutActivity activity;

    AboutItemClickListener(AboutActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.activity.drawerAdapter != null && this.activity.drawerAdapter.nameAt(position).equals("console")) {
            try {
                Intent intent = new Intent(this.activity.context, StageActivity.class);
                // With CLEAR_TOP, if a StageActivity is already in the task, the activities above
                // it are removed instead of another copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.activity.startActivity(intent);
                this.activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // finish is called outside the try, so the about screen closes whether or not the
            // stage screen could be started.
            this.activity.finish();
        } else {
            if (this.activity.drawerAdapter != null && this.activity.drawerAdapter.nameAt(position).equals("bluetooth_settings")) {
                try {
                    Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                    this.activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.activity.finish();
            } else {
                if (this.activity.drawerAdapter != null && this.activity.drawerAdapter.nameAt(position).equals("about")) {

                }
            }
        }
        // Runs for every tapped position, including keys that started nothing.
        if (this.activity.drawerLayout != null) {
            this.activity.drawerLayout.closeDrawer(this.activity.drawerFrame);
        }
    }
}
