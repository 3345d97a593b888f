/*
 * When the sync dialog is cancelled, writes sync as disabled to preferences and unchecks the
 * activity's sync check box if it exists, so the stored setting and the control agree.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.DialogInterface;

class StageCancelListener implements DialogInterface.OnCancelListener {
    final StageActivity activity;

    StageCancelListener(StageActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // user cancelled, disabling
        PreferencesUtils.setSyncEnabled(this.activity.context, false);
        if (this.activity.syncCheckBox != null) {
            this.activity.syncCheckBox.setChecked(false);
        }
    }
}
