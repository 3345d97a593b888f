/*
 * On the dialog's confirming choice, writes sync as enabled to preferences, checks the activity's
 * sync check box if present, and then asks the application to run syncAppDataWithDialog for this
 * activity.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.DialogInterface;

class StageEnableClickListener implements DialogInterface.OnClickListener {
    final StageActivity activity;

    StageEnableClickListener(StageActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // enable sync
        PreferencesUtils.setSyncEnabled(this.activity.context, true);
        if (this.activity.syncCheckBox != null) {
            this.activity.syncCheckBox.setChecked(true);
        }
        // Any Throwable from the cast or the sync call is printed and swallowed. The preference
        // and the check box stay enabled even if the sync never starts.
        try {
            // Import: 2 pulls the cloud's preferences to this device.
            ((SbxApplication)this.activity.getApplication())
                    .syncAppDataWithDialog(2, this.activity);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
