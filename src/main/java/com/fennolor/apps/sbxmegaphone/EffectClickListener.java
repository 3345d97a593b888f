package com.fennolor.apps.sbxmegaphone;

import android.view.View;

/**
 * Defines a class that an effect item gets clicked.
 */
class EffectClickListener implements View.OnClickListener {
    /**
     * adapter instance
     */
    final EffectGridAdapter adapter;
    /**
     * effect ID
     */
    final int effectId;
    /**
     * icon resource
     */
    final int iconRes;
    /**
     * effect name
     */
    final String effectName;

    /**
     * Class constructor
     *
     * @param adapter adapter instance
     * @param effectId effect ID
     * @param iconRes icon resource
     * @param effectName effect name
     */
    EffectClickListener(EffectGridAdapter adapter, int effectId, int iconRes, String effectName) {
        this.adapter = adapter;
        this.effectId = effectId;
        this.iconRes = iconRes;
        this.effectName = effectName;
    }

    @Override
    public void onClick(View view) {
        // The effect's ID, icon and name are captured at bind time. A click opens the shortcut
        // popup for that effect through the adapter's fragment.
        adapter.fragment.showShortcutPopup(effectId, iconRes, effectName);
    }
}
