package com.fennolor.apps.sbxmegaphone;

import android.view.View;

/**
 * Click listener that dismisses the popup and passes the position on to the session manager.
 */
class PositionClickListener implements View.OnClickListener {
    /**
     * fragment instance
     */
    final SelectionMegaphoneVoiceEffectFragment fragment;
    /**
     * position
     */
    final int position;

    /**
     * Class constructor
     *
     * @param fragment fragment instance
     * @param position position of the effect
     */
    PositionClickListener(SelectionMegaphoneVoiceEffectFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The popup is closed before the position is passed on. The position is fixed at
        // construction, so a reorder needs a new listener.
        fragment.dismissPopup();
        fragment.sessionManager.selectPosition(position);
    }
}
