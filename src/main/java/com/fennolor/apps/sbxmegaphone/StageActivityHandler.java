/*
 * Runs numbered messages on the activity's UI handler to drive `StageActivity`: data loading, tab
 * layout, drawer locking, device detection, screen switching and the progress indicator. Message 7
 * resets the retry budget and schedules message 8. Message 8 polls every 500 ms while a type-2
 * device is reported but not connected, then chooses a refresh (4) or one of the offline screens
 * (9, 10, 11). Messages 9 to 11 enter offline browsing and load data if it is not ready, and
 * message 12 shows the power-off screen with a turn-on button. All state lives in the activity's
 * fields.
 */
package com.fennolor.apps.sbxmegaphone;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

class StageActivityHandler extends Handler {

    final StageActivity activity;

    StageActivityHandler(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Message 1 only logs and changes no state.
        case 1:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_WAIT_SERVICE_READY]");
            break;

        case 2:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_INIT_DATASOURCE]");
            activity.initDataSource(false);
            break;

        case 3:
            AppLog.logDebug("SbxMegaphone.StageActivity",
            "[MSG_SHOW_MEGAPHONE_TAB]");
            // Both layouts receive true only when `panelState` is positive, so zero and negative
            // values map to false.
            if (activity.viewPager != null) {
                activity.applyPanelLayout((activity.panelState > 0));
            }
            else {
                activity.applyPagerlessLayout((activity.panelState > 0));
            }
            
            break;

        case 4: {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_REFRESH]");
            // Clearing `dataReady` before the reload marks the data as not loaded, so the
            // `dataReady` checks in messages 9 to 11 treat it as needing a load.
            activity.showScreen(2);
            activity.dataReady = false;
            activity.initDataSource(false);
            break;
        }

        case 5: {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_REFRESH_DEVICE]");
            activity.refreshDevice(false);
            break;
        }

        case 6:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_REFRESH_DEVICE_OPEN_DRAWER]");
            // Locks the drawer open, updates navigation for the open state and resyncs the toggle
            // icon. Nothing happens without a drawer layout.
            if (activity.drawerLayout != null) {
                activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN,
                        activity.drawerFrame);
                activity.updateNavigation(false, false);
                if (activity.drawerToggle != null) {
                    activity.drawerToggle.syncState();
                }
            }
            break;

        case 7: {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_REFRESH_DEVICE_CLOSE_DRAWER]");
            // Reverses message 6: the drawer is closed and unlocked, then device detection is
            // restarted below.
            activity.resetDeviceOnResume = false;
            if (activity.drawerLayout != null) {
                activity.drawerLayout.closeDrawer(activity.drawerFrame);
                activity.drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerFrame);
                if (activity.drawerToggle != null) {
                    activity.drawerToggle.syncState();
                }
            }

            // Refresh device state
            StateSync.sync(activity.appLogic, activity.deviceState);
            // `bCheckDevice` is false only for a type-2 device that is not connected yet, which
            // selects the longer first delays below.
            boolean bCheckDevice = true;
            if (activity.deviceState.deviceType == 2
                    && !activity.appLogic.isConnected()) {
                bCheckDevice = false;
            }

            // These form the polling budget for message 8. Each poll adds 500 to `retryCount`
            // while it stays below `retryDelayMs`. A limit of 25000 allows 50 polls, about 25
            // seconds; the 10000 used when Bluetooth is offline allows 20 polls.
            activity.retryCount = 0;
            activity.retryDelayMs = 25000;
            if (activity.uiHandler != null) {
                // Check device status
                activity.uiHandler.removeMessages(8);
                // First check delay: 200 ms when the device can be checked now; 1200 ms (Bluetooth
                // offline) or 1000 ms when a type-2 device is still disconnected; 500 ms for any
                // other type outside offline browsing.
                if (activity.deviceState.deviceType == 2
                        || activity.deviceState.deviceType == 1
                        || activity.offlineBrowsing) {
                    if (bCheckDevice)
                        activity.uiHandler.sendEmptyMessageDelayed(
                                8, 200);
                    else {
                        if (activity.bluetoothOffline) {
                            activity.retryDelayMs = 10000;
                            activity.uiHandler.sendEmptyMessageDelayed(
                                    8, 1200);
                        } else {
                            activity.uiHandler.sendEmptyMessageDelayed(
                                    8, 1000);
                        }
                    }
                } else
                    activity.uiHandler.sendEmptyMessageDelayed(
                            8, 500);
            }
            break;
        }
        case 8: {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_CHECK_DEVICE]");
            // Refresh device state
            StateSync.sync(activity.appLogic, activity.deviceState);
            try {
                // While a type-2 device stays disconnected and budget remains, message 8
                // reschedules itself and breaks out before the decision below.
                if (activity.deviceState.deviceType == 2
                        && !activity.appLogic.isConnected()
                        && activity.retryCount < activity.retryDelayMs) {
                    activity.retryCount += 500;
                    if (activity.uiHandler != null) {
                        activity.uiHandler.removeMessages(8);
                        activity.uiHandler.sendEmptyMessageDelayed(
                                8, 500);
                    }
                    if (activity.uiHandler != null) {
                        // Remove all dialog/screen message(s) in the queue
                        activity.uiHandler.removeMessages(9);
                        activity.uiHandler.removeMessages(10);
                        activity.uiHandler.removeMessages(11);

                        // `retryCount` is raised before this test, so the wait screen (9) is first
                        // queued on the seventh poll, when the count reaches 3500. Because 9, 10
                        // and 11 are removed on each poll, at most one of them stays queued.
                        if (activity.retryCount > 3000) {
                            activity.uiHandler.sendEmptyMessage(9);
                        }
                    }
                    break;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Both branches copy the reported type and address into the activity and reload card
            // info and state. A connected type-2 device triggers refresh message 4. A disconnected
            // one, once the budget is spent, gets screen 10 if Bluetooth is offline and 11
            // otherwise. Any other type gets screen 10.
            if (activity.deviceState.deviceType == 2) {
                // Device found
                activity.deviceType = activity.deviceState.deviceType;
                activity.deviceAddress = activity.deviceState.deviceAddress;
                CardsManager.loadAllCardsInfo(activity.context);
                StateSync.reload(activity.context);
                if (activity.appLogic.isConnected()) {
                    // Device found, reload data, refresh UI then close drawer
                    if (activity.uiHandler != null) {
                        // Removing before sending collapses repeated requests into a single
                        // refresh.
                        activity.uiHandler.removeMessages(4);
                        activity.uiHandler.sendEmptyMessage(4);
                    }
                } else {
                    if (activity.uiHandler != null) {
                        // Remove all dialog/screen message(s) in the queue
                        activity.uiHandler.removeMessages(9);
                        activity.uiHandler.removeMessages(10);
                        activity.uiHandler.removeMessages(11);

                        // Device found, but is disconnected
                        if (activity.bluetoothOffline) {
                            activity.uiHandler
                                    .sendEmptyMessage(10);
                        } else {
                            activity.uiHandler
                                    .sendEmptyMessage(11);
                        }
                    }
                }
            } else {
                // No device found
                activity.deviceType = activity.deviceState.deviceType;
                activity.deviceAddress = activity.deviceState.deviceAddress;
                CardsManager.loadAllCardsInfo(activity.context);
                StateSync.reload(activity.context);
                if (activity.uiHandler != null) {
                    // Remove all dialog/screen message(s) in the queue
                    activity.uiHandler.removeMessages(9);
                    activity.uiHandler.removeMessages(10);
                    activity.uiHandler.removeMessages(11);
                    activity.uiHandler.sendEmptyMessage(10);
                }
            }
            break;
        }
        
        case 9:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_SHOW_WAIT_SCREEN]");
            // Messages 9, 10 and 11 follow one pattern. The first switch into offline browsing
            // clears `dataReady`, so the data source loads once for offline mode. They differ only
            // in the screen index: 0, 2 or 3.
            if (!activity.offlineBrowsing) {
                activity.offlineBrowsing = true;
                activity.dataReady = false;
            }
            activity.showScreen(0);
            // Load the data backend
            if (!activity.dataReady) {
                activity.initDataSource(false);
            }

            break;
            
        case 10:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_SHOW_NOSBX_SCREEN]");
            // Show offline mode (when device is disconnected)
            if (!activity.offlineBrowsing) {
                activity.offlineBrowsing = true;
                activity.dataReady = false;
            }
            activity.showScreen(2);

            // Load the data backend (when needed)
            if (!activity.dataReady) {
                activity.initDataSource(false);
            }
            break;
            
        case 11:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_SHOW_BTERROR_SCREEN]");
            // Show offline mode (when device is disconnected)
            if (!activity.offlineBrowsing) {
                activity.offlineBrowsing = true;
                activity.dataReady = false;
            }
            activity.showScreen(3);
            // Load the data backend (when needed)
            if (!activity.dataReady) {
                activity.initDataSource(false);
            }
            break;

        case 12: {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_SHOW_SBXOFF_SCREEN]");
            // Message 12 rebuilds the layout as the power-off state: the empty view gets the
            // console-off title, a blank text and a visible turn-on button.
            activity.resetLayout();
            activity.updateNavigation(false, true);
            if (activity.emptyTitle != null) {
                activity.emptyTitle.setText(R.string.console_off);
            }
            if (activity.emptyText != null) {
                activity.emptyText.setText("");
            }
            if (activity.emptyButton != null) {
                activity.emptyButton.setText(R.string.turn_on);
                activity.emptyButton.setVisibility(View.VISIBLE);
                // The listener gets this handler so it can reach the activity and `appLogic`
                // through it.
                activity.emptyButton.setOnClickListener(new TurnOnClickListener(this));
            }
            if (activity.emptyView != null) {
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.emptyView.bringToFront();
            }
            // The pager container is raised after the empty view and so ends on top, but as
            // `INVISIBLE` it is neither drawn nor given touches, which leaves the empty view
            // usable.
            if (activity.pagerContainer != null) {
                activity.pagerContainer.setVisibility(View.INVISIBLE);
                activity.pagerContainer.bringToFront();
            }
            // With `dataReady` true, later messages 9 to 11 skip `initDataSource` unless they
            // first switch into offline browsing.
            activity.dataReady = true;
            break;
        }
        
        case 13:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_CHANGE_BACKGROUND]");
            // Crossfades the background for the current tab.
            activity.crossfadeBackground(activity.currentTab, true);
            break;

        case 14:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_UPDATE_INDICATOR]");
            activity.updateIndicatorButtons();
            break;

        // Messages 15 and 16 run without logging. The receiver sends 16 for `ANIMATE_BOTTOMBAR`.
        case 15:
            activity.updateBottomBarVisibility();
            break;

        case 16:
            activity.blinkBottomBar();
            break;

        case 17:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_SHOW_PROGRESS]");
            // Messages 17 and 18 show or hide the indeterminate progress indicator. The receiver
            // queues them for `REFRESH_PROGRESS`.
            activity.setProgressBarIndeterminateVisibility(true);
            break;
        
        case 18:
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[MSG_HIDE_PROGRESS]");
            activity.setProgressBarIndeterminateVisibility(false);
            break;

        }
    }
}
