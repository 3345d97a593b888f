package com.fennolor.apps.sbxmegaphone;

import android.content.DialogInterface;

class StageOptionClickListener implements DialogInterface.OnClickListener {
    final StageActivity activity;

    StageOptionClickListener(StageActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // enable sync
        PreferencesUtils.setSyncEnabled(this.activity.context, true);
        if (this.activity.syncCheckBox != null) {
            this.activity.syncCheckBox.setChecked(true);
        }
        // Export: the same as StageEnableClickListener except that 1 (push this device's
        // preferences to the cloud) is passed to syncAppDataWithDialog instead of 2 (pull).
        try {
            ((SbxApplication)this.activity.getApplication())
                    .syncAppDataWithDialog(1, this.activity);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
