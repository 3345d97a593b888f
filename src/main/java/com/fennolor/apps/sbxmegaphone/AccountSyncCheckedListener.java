/*
 * Reacts to the sync checkbox, but only when its new state differs from the stored sync
 * preference. Turning it on needs at least one Google account and a network connection. With no
 * account or no network, the preference and checkbox are forced back off and an explanatory dialog
 * is shown. With several accounts, the box is unchecked and `AccountChoiceClickListener` lets the
 * user pick one. With exactly one account, it is stored and the first-sync dialog opens with true.
 * Turning sync off, or a failure while storing the single account, ends in
 * `showFirstSyncDialog(false)`.
 */
package com.fennolor.apps.sbxmegaphone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Build;
import android.widget.CompoundButton;

class AccountSyncCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final StageActivity activity;

    AccountSyncCheckedListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The check against the stored preference also absorbs the re-entrant call caused by
        // `setChecked(false)` below, because the preference is already false by then.
        if (isChecked != PreferencesUtils.isSyncEnabled(activity.context)) {
            if (isChecked) {
                Account[] accounts = AccountManager
                        .get(activity.getApplicationContext()).getAccountsByType(
                                "com.google");
                // A null or empty account list both count as no account.
                if (accounts == null || accounts.length <= 0) {
                    // No account found
                    PreferencesUtils
                            .setSyncEnabled(activity.context, false);
                    // The preference is cleared before `setChecked(false)`, so the listener call
                    // this triggers sees matching values and does nothing.
                    if (activity.syncCheckBox != null) {
                        activity.syncCheckBox.setChecked(false);
                    }
                    activity.showNoAccountDialog();
                    return;
                } else if (!Utils.isNetworkConnected(activity.context)) {
                    // Accounts exist but there is no network: the same reset, followed by the
                    // no-network dialog.
                    PreferencesUtils
                            .setSyncEnabled(activity.context, false);
                    if (activity.syncCheckBox != null) {
                        activity.syncCheckBox.setChecked(false);
                    }
                    activity.showNoNetworkDialog();
                    return;
                } else {
                    // Account(s) found
                    if (accounts != null && accounts.length > 1) {
                        // Choose among multiple accounts
                        PreferencesUtils.setSyncEnabled(
                                activity.context, false);
                        if (activity.syncCheckBox != null) {
                            activity.syncCheckBox.setChecked(false);
                        }
                        // The names are built in account order, so dialog item positions match
                        // indexes into this array for `AccountChoiceClickListener`.
                        final String accountNames[] = new String[accounts.length];
                        for (int i = 0; i < accountNames.length; i++) {
                            accountNames[i] = accounts[i].name;
                        }
                        AlertDialog.Builder builder;
                        // The dialog theme follows the API level: device-default light on 21 and
                        // above, Holo light on 11 to 20, and the plain builder below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(
                                    activity.context,
                                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            builder = new AlertDialog.Builder(
                                    activity.context,
                                    AlertDialog.THEME_HOLO_LIGHT);
                        } else {
                            builder = new AlertDialog.Builder(
                                    activity.context);
                        }
                        builder.setTitle(R.string.sync_title).setItems(accountNames,
                                new AccountChoiceClickListener(this, accountNames));
                        builder.show();
                        return;

                    } else if (accounts != null && accounts.length == 1) {
                        // A single account is stored without a chooser. If storing or showing the
                        // dialog throws, execution falls through to `showFirstSyncDialog(false)`.
                        try {
                            PreferencesUtils.setSyncAccount(
                                    activity.context, accounts[0].name);
                            activity.showFirstSyncDialog(true);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reached when the box is unchecked, or when the single-account path threw an
            // exception.
            activity.showFirstSyncDialog(false);
        }
    }
}
