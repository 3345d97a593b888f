package com.fennolor.apps.sbxmegaphone;

import android.view.View;

/**
 * Defines a class that the action button is clicked.
 */
class ActionClickListener implements View.OnClickListener {
    /**
     * fragment instance
     */
    final SelectionMegaphoneVoiceEffectFragment fragment;

    /**
     * Class constructor
     *
     * @param fragment fragment instance
     */
    ActionClickListener(SelectionMegaphoneVoiceEffectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The action button only closes the popup. It changes neither the selection nor the order.
        fragment.dismissPopup();
    }
}
