/*
 * A plain record that the EffectListAdapter fills in and reads back. It has no logic, and every
 * field except owner and position starts unset.
 */
package com.fennolor.apps.sbxmegaphone;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a Megaphone Morph list row's child views. position starts at -1; refreshCount is the
 * refresh count the views were built for.
 */
class ListItemHolder {
    final EffectListAdapter owner;
    int position;
    int refreshCount;
    ImageView iconView;
    TextView titleView;
    TextView textView;
    TextView descriptionView;
    TextView imageText1View;
    TextView imageText2View;

    ListItemHolder(EffectListAdapter owner) {
        this.owner = owner;
        // -1 is below every valid position, so a new holder matches no row yet.
        this.position = -1;
    }
}
