/*
 * Click handler that always sets toggle four on through `appLogic`, without reading the device
 * state.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class HideOnClickListener implements View.OnClickListener {
    final StageActivity activity;
    HideOnClickListener(StageActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.appLogic.setToggleFour(true);
    }
}
