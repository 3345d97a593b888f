/*
 * Dialog button listener that calls the StageActivity's showFirstSyncDialog with false on any
 * button; the which index is never checked.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.DialogInterface;

class DisableDialogListener implements DialogInterface.OnClickListener {

    final StageActivity activity;

    DisableDialogListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showFirstSyncDialog(false);
    }
}
