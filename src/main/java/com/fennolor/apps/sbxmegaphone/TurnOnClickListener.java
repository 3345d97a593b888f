/*
 * Click handler for the turn-on button shown by handler message 12. It powers the device on
 * through `appLogic`, then asks the activity to update its sync state.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class TurnOnClickListener implements View.OnClickListener {
    final StageActivityHandler handler;
    TurnOnClickListener(StageActivityHandler handler) {
        this.handler = handler;
    }
    @Override
    public void onClick(View v) {
        handler.activity.appLogic.setDevicePower(handler.activity.context, true);
        handler.activity.updateSyncState();
    }
}
