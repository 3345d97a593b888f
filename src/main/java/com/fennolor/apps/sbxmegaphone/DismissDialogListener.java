/*
 * Dialog button listener for a StageActivity with an empty onClick; pressing the button has only
 * the dialog's built-in effect.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final StageActivity activity;

    DismissDialogListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Just dismiss the dialog
    }
}
