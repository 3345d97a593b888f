/*
 * Broadcast receiver that turns app and `AppLogic` broadcasts into activity work. Most actions are
 * forwarded as `uiHandler` messages, with pending copies removed first so bursts collapse into
 * one. View refreshes are relayed by re-broadcasting the app's own `REFRESH_VIEW` action to this
 * package. `CLOSE_APP` finishes the activity. State changes from `AppLogic` go through
 * `StateSync.sync` into `deviceState` before they are read. The two chains of checks both run, but
 * their prefixes differ, so at most one branch acts.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StageActivityReceiver extends BroadcastReceiver {

    final StageActivity activity;

    StageActivityReceiver(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are matched by exact string comparison against the app prefix in the first chain
        // and the `AppLogic` prefix in the second.
        String action = intent.getAction();

        // -----------------------------------------------------
        // Local broadcasts
        // -----------------------------------------------------
        if (action.equals("com.fennolor.apps.sbxmegaphone.action.REFRESH_DEVICE")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] StageActivity recv ACTION_REFRESH_DEVICE.");

            // Removing the queued message 5 first means a burst of refresh broadcasts yields one
            // `refreshDevice` call.
            if (activity.uiHandler != null) {
                activity.uiHandler.removeMessages(5);
                activity.uiHandler.sendEmptyMessage(5);
            }

        } else if (action.equals("com.fennolor.apps.sbxmegaphone.action.REFRESH_NOTIFICATION")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] StageActivity recv ACTION_REFRESH_NOTIFICATION.");

            // These run directly in `onReceive` rather than through the handler.
            activity.updateTabTitles();
            activity.updateIndicatorButtons();

        } else if (action.equals("com.fennolor.apps.sbxmegaphone.action.ANIMATE_BOTTOMBAR")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] StageActivity recv ACTION_ANIMATE_BOTTOMBAR.");

            if (activity.uiHandler != null) {
                activity.uiHandler.removeMessages(16);
                activity.uiHandler.sendEmptyMessage(16);
            }

        } else if (action.equals("com.fennolor.apps.sbxmegaphone.action.CLOSE_APP")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] StageActivity recv ACTION_CLOSE_APP.");

            // Finishes the activity immediately.
            activity.finish();
        }

        // -----------------------------------------------------
        // AppLogic broadcasts
        // -----------------------------------------------------
        if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] applogic ACTION_REFRESH_DEVICE.");

            // The `AppLogic` refresh request is handled exactly like the app's own one, as message
            // 5.
            if (activity.uiHandler != null) {
                activity.uiHandler.removeMessages(5);
                activity.uiHandler.sendEmptyMessage(5);
            }

        } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] applogic ACTION_REFRESH_VIEW.");

            // `REFRESH_VIEW` and `REFRESH_EFFECT_DATA` are both relayed as the app's
            // `REFRESH_VIEW` broadcast, restricted to this package by `setPackage`.
            Intent newIntent = new Intent();
            newIntent.setPackage(activity.getPackageName());
            newIntent.setAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
            activity.sendBroadcast(newIntent);

        } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] applogic ACTION_REFRESH_EFFECT_DATA.");

            Intent newIntent = new Intent();
            newIntent.setPackage(activity.getPackageName());
            newIntent.setAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
            activity.sendBroadcast(newIntent);

        } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] applogic ACTION_REFRESH_HW_BUTTON.");

            // Both hardware-button actions map to message 14, the indicator button update.
            if (activity.uiHandler != null) {
                activity.uiHandler.removeMessages(14);
                activity.uiHandler.sendEmptyMessage(14);
            }

        } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] applogic ACTION_REFRESH_HW_BUTTON_ENABLE.");

            if (activity.uiHandler != null) {
                activity.uiHandler.removeMessages(14);
                activity.uiHandler.sendEmptyMessage(14);
            }

        } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO")) {
            // Only `deviceState` is updated here; no UI refresh is triggered.
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] applogic ACTION_REFRESH_DEVICE_INFO.");

            // Refresh device state
            StateSync.sync(activity.appLogic, activity.deviceState);

        } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SETTINGS")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] applogic ACTION_REFRESH_SETTINGS.");

            // Refresh device state
            StateSync.sync(activity.appLogic, activity.deviceState);

            // Refresh UI
            Intent newIntent = new Intent();
            // After syncing state, the view refresh is relayed and the options menu is invalidated
            // so menu items reflect the new settings.
            newIntent.setPackage(activity.getPackageName());
            newIntent.setAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
            activity.sendBroadcast(newIntent);

            AppLog.logDebug("SbxMegaphone.StageActivity", "MEGAPHONEFX_SHORTCUT_INDEX "
                    + activity.deviceState.megaphoneShortcutIndex);
            if (activity.uiHandler != null) {
                // Posting runs the invalidation on the handler's thread after messages already
                // queued there.
                activity.uiHandler.post(new InvalidateMenuTask(this));
            }

        } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_PROGRESS")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] applogic ACTION_REFRESH_PROGRESS.");
            // Missing extras default to false and 0, so a broadcast without `IS_INTERMINATE` set
            // changes nothing. Only indeterminate progress is acted on.
            final boolean isIntermediate = intent.getBooleanExtra(
                    "com.fennolor.logic.sbxapplogic.extra.IS_INTERMINATE", false);
            final boolean isShowProgress = intent.getBooleanExtra("com.fennolor.logic.sbxapplogic.extra.IS_SHOW",
                    false);
            final int percent = intent.getIntExtra("com.fennolor.logic.sbxapplogic.extra.PERCENT", 0);

            if (isIntermediate) {
                if (isShowProgress) {
                    if (activity.uiHandler != null) {
                        // Both 17 and 18 are removed first, so only the latest show or hide
                        // request stays queued.
                        activity.uiHandler.removeMessages(17);
                        activity.uiHandler.removeMessages(18);
                        activity.uiHandler.sendEmptyMessage(17);
                    }
                } else {
                    if (activity.uiHandler != null) {
                        activity.uiHandler.removeMessages(17);
                        activity.uiHandler.removeMessages(18);
                        activity.uiHandler.sendEmptyMessage(18);
                    }
                }
            }

        } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR")) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[mBroadcastListener] applogic ACTION_REFRESH_ERROR.");
            // A missing extra reads as -1, so only an explicit 0 acts.
            int error = intent.getIntExtra("com.fennolor.logic.sbxapplogic.extra.ERROR", -1);
            if (error == 0) {
                // NO ERROR, refresh device state
                if (activity.uiHandler != null) {
                    // Remove all dialog/screen message(s) in the queue
                    activity.uiHandler.removeMessages(9);
                    activity.uiHandler.removeMessages(10);
                    activity.uiHandler.removeMessages(11);

                    // Update device state
                    StateSync.sync(activity.appLogic, activity.deviceState);

                    // Type 0, or Bluetooth offline, gives screen 10, and type 1 also gives 10.
                    // Anything else gives 11. For example, type 2 with `bluetoothOffline` true
                    // gives 10.
                    if (activity.deviceState.deviceType == 0 || activity.bluetoothOffline) {
                        activity.uiHandler.removeMessages(8);
                        activity.uiHandler.sendEmptyMessage(10);
                    } else if (activity.deviceState.deviceType == 1) {
                        activity.uiHandler.removeMessages(8);
                        activity.uiHandler.sendEmptyMessage(10);
                    } else {
                        activity.uiHandler.removeMessages(8);
                        activity.uiHandler.sendEmptyMessage(11);
                    }
                }
            }

        }

    }
}
