/*
 * Click handler that always sets toggle three on through `appLogic`, without reading the device
 * state first.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class ShowOnClickListener implements View.OnClickListener {
    final StageActivity activity;
    ShowOnClickListener(StageActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.appLogic.setToggleThree(true);
    }
}
