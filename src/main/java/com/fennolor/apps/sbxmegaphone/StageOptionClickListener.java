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
        // This is the same as StageEnableClickListener except that 2 is passed to
        // syncAppDataWithDialog instead of 1.
        try {
            ((SbxApplication)this.activity.getApplication())
                    .syncAppDataWithDialog(2, this.activity);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
