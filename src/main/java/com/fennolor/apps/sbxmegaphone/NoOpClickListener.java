/*
 * Click listener whose `onClick` has an empty body. Attaching it gives a view a click handler that
 * does nothing.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final StageActivity activity;
    NoOpClickListener(StageActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // Do nothing
    }
}
