/*
 * Routes broadcast actions to the AboutActivity that owns this receiver. Most refresh actions
 * become empty messages with codes 2 to 6 on the activity's handler. Two logic-side actions are
 * re-sent as the app's own REFRESH_VIEW broadcast, and others update drawer items or sync device
 * status. Two if/else chains run one after the other, first the app actions and then the app logic
 * actions, and every handler use is skipped while the activity's handler is null.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

    /**
     * receive data from other broadcast
     */
    class AboutBroadcastReceiver extends BroadcastReceiver{
        /**
         * Every branch reads this activity's handler, fields or methods, so the receiver can only
         * serve the activity it was built with.
         */
        final AboutActivity mAboutActivity;

        AboutBroadcastReceiver(AboutActivity activity) {
            mAboutActivity = activity;
        }

        /**
         * Exactly one branch can match, because the action strings in the two chains all differ;
         * an action found in neither chain does nothing.
         */
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            // app actions
            if (action.equals("com.fennolor.apps.sbxmegaphone.action.REFRESH_DEVICE")) {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "AboutActivity recv ACTION_REFRESH_DEVICE.");
                if(mAboutActivity.handler != null ) {
                    // Removing before sending collapses bursts: two REFRESH_DEVICE broadcasts that
                    // arrive before the handler runs leave a single message 2 queued, not two.
                    mAboutActivity.handler.removeMessages(2);
                    mAboutActivity.handler.sendEmptyMessage(2);
                }
            } else if(action.equals("com.fennolor.apps.sbxmegaphone.action.REFRESH_NOTIFICATION")){
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "StageActivity recv ACTION_REFRESH_NOTIFICATION.");

                // Runs directly in onReceive rather than through the handler.
                mAboutActivity.updateDrawerItems();
            } else if (action.equals("com.fennolor.apps.sbxmegaphone.action.CLOSE_APP")) {
                // CLOSE_APP is only logged here; this receiver takes no other action for it.
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "AboutActivity recv ACTION_CLOSE_APP.");
            }
            // app logic actions
            if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
                // Logic-side REFRESH_DEVICE gets the same collapsed message 2 as the app-side
                // action above.
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "applogic ACTION_REFRESH_DEVICE.");
                if(mAboutActivity.handler != null ) {
                    mAboutActivity.handler.removeMessages(2);
                    mAboutActivity.handler.sendEmptyMessage(2);
                }
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "applogic ACTION_REFRESH_VIEW.");
                Intent refreshIntent = new Intent();
                // setPackage limits the re-sent REFRESH_VIEW to receivers in this app's own
                // package.
                refreshIntent.setPackage(mAboutActivity.getPackageName());
                refreshIntent.setAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
                mAboutActivity.sendBroadcast(refreshIntent);
            }else if(action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA")){
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "applogic ACTION_REFRESH_EFFECT_DATA.");
                // REFRESH_EFFECT_DATA is handled exactly like REFRESH_VIEW and re-sends the same
                // app-level action.
                Intent refreshIntent = new Intent();
                refreshIntent.setPackage(mAboutActivity.getPackageName());
                refreshIntent.setAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
                mAboutActivity.sendBroadcast(refreshIntent);
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "applogic ACTION_REFRESH_HW_BUTTON.");
                if(mAboutActivity.handler != null ) {
                    // Both hardware-button actions share message 4 and collapse into one pending
                    // message.
                    mAboutActivity.handler.removeMessages(4);
                    mAboutActivity.handler.sendEmptyMessage(4);
                }
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "applogic ACTION_REFRESH_HW_BUTTON_ENABLE.");
                if(mAboutActivity.handler != null ){
                    mAboutActivity.handler.removeMessages(4);
                    mAboutActivity.handler.sendEmptyMessage(4);
                }
            } else if(action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO")) {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "applogic ACTION_REFRESH_DEVICE_INFO.");
                // The sync runs before message 3 is sent, so whatever the handler does for 3 runs
                // after it; with no removeMessages here, repeated broadcasts queue one message 3
                // each.
                StateSync.sync(mAboutActivity.sbxDevice, mAboutActivity.deviceStatus);
                if (mAboutActivity.handler != null) {
                    mAboutActivity.handler.sendEmptyMessage(3);
                }
            } else if(action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SETTINGS")){
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "applogic ACTION_REFRESH_SETTINGS.");
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_PROGRESS")) {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "applogic ACTION_REFRESH_PROGRESS.");
                // Missing extras default to false, false and 0, so a broadcast without extras
                // falls through with no effect.
                boolean isInterminate = intent.getBooleanExtra(
                        "com.fennolor.logic.sbxapplogic.extra.IS_INTERMINATE", false);
                boolean isShow = intent.getBooleanExtra(
                        "com.fennolor.logic.sbxapplogic.extra.IS_SHOW", false);
                int percent = intent.getIntExtra(
                        "com.fennolor.logic.sbxapplogic.extra.PERCENT", 0);
                // Only indeterminate progress acts: show queues 5 and hide queues 6, after
                // clearing both. For example, show followed quickly by hide leaves only 6 pending.
                if (isInterminate) {
                    if ( isShow ) {
                        if(mAboutActivity.handler != null ) {
                            mAboutActivity.handler.removeMessages(5);
                            mAboutActivity.handler.removeMessages(6);
                            mAboutActivity.handler.sendEmptyMessage(5);
                        }
                    } else {
                        if(mAboutActivity.handler != null ) {
                            mAboutActivity.handler.removeMessages(5);
                            mAboutActivity.handler.removeMessages(6);
                            mAboutActivity.handler.sendEmptyMessage(6);
                        }
                    }
                }
            } else if(action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR")) {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[mBroadcastListener] "+
                        "applogic ACTION_REFRESH_ERROR.");
                // A missing ERROR extra reads as -1; only an error value of exactly 0 posts a
                // RefreshRunnable built with this receiver.
                int error = intent.getIntExtra("com.fennolor.logic.sbxapplogic.extra.ERROR", -1);
                if (error == 0 &&
                        mAboutActivity.handler != null )
                    mAboutActivity.handler.post(new RefreshRunnable(this));
            }
        }
    }
