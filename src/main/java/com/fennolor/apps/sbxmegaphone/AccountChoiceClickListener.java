/*
 * Stores the account the user picked in the multi-account chooser as the sync account, then opens
 * the first-sync dialog on the parent listener's activity.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.DialogInterface;

class AccountChoiceClickListener implements DialogInterface.OnClickListener {
    final AccountSyncCheckedListener parent;
    final String[] names;

    AccountChoiceClickListener(AccountSyncCheckedListener parent, String[] names) {
        this.parent = parent;
        this.names = names;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        AppLog.logDebug("SbxMegaphone.StageActivity",
                "[onClick] " + which);
        // `which` is the tapped row, and it indexes `names` because the dialog items were built
        // from this same array. Any exception is only printed.
        try {
            PreferencesUtils
                    .setSyncAccount(parent.activity.context,
                            names[which]);
            parent.activity.showFirstSyncDialog(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
