package com.fennolor.apps.sbxmegaphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Defines a class that receives broadcasts from the broadcast manager,
 * specifically when the refresh view action is received.
 */
class RefreshViewReceiver extends BroadcastReceiver {
    /**
     * fragment instance
     */
    final SelectionMegaphoneVoiceEffectFragment fragment;

    /**
     * Class constructor.
     *
     * @param fragment fragment instance
     */
    RefreshViewReceiver(SelectionMegaphoneVoiceEffectFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the refresh-view action is handled. Any other action leaves the fragment untouched.
        if (intent.getAction().equals("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW")) {
            AppLog.logDebug("SbxMegaphone.SelectionMegaphoneVoiceEffectFragment",
                    "[mBroadcastListener] SelectionMegaphoneVoiceEffectFragment recv ACTION_REFRESH_VIEW.");
            fragment.updateOverlay();
            fragment.restoreSelection();
            // While cards animate, the popup is always closed. When idle, it is closed only if the
            // voice effect state is not dirty, so unsaved changes keep it open.
            if (CardsManager.isAnimating()) {
                fragment.dismissPopup();
            } else if (!fragment.voiceEffectState.dirty) {
                fragment.dismissPopup();
            }
            // trigger gridView to refresh
            if (fragment.gridAdapter != null) {
                // Bumping pendingPosition makes every holder's refreshCount stale, so getView
                // inflates fresh views instead of reusing recycled ones.
                fragment.pendingPosition++;
                fragment.gridAdapter.notifyDataSetChanged();
            }
        }
    }
}
