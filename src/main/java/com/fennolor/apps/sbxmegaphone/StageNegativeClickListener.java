/*
 * On the dialog's declining choice, writes sync as disabled to preferences and unchecks the
 * activity's sync check box when it exists.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.DialogInterface;

class StageNegativeClickListener implements DialogInterface.OnClickListener {
    final StageActivity activity;

    StageNegativeClickListener(StageActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // disabling
        PreferencesUtils.setSyncEnabled(this.activity.context, false);
        if (this.activity.syncCheckBox != null) {
            this.activity.syncCheckBox.setChecked(false);
        }
    }
}
