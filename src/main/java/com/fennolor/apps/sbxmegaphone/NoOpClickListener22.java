package com.fennolor.apps.sbxmegaphone;

import android.view.View;

/**
 * Click handler whose onClick does nothing at all.
 */
class NoOpClickListener22 implements View.OnClickListener {

    final StageActivity activity;

    NoOpClickListener22(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Do nothing as a dummy listener
    }
}
