/*
 * A plain record that the EffectGridAdapter fills in and reads back. It has no logic, and every
 * field except owner and position is left for the adapter to set.
 */
package com.fennolor.apps.sbxmegaphone;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a Megaphone Morph grid cell's child views. position starts at -1; refreshCount is the
 * refresh count the views were built for.
 */
class GridItemHolder {
    final EffectGridAdapter owner;
    int position;
    int refreshCount;
    TextView titleView;
    ImageView iconView;
    TextView textView;
    TextView descriptionView;
    TextView description2View;
    TextView imageText1View;
    TextView imageText2View;
    ImageView optionsButton;
    ImageView shortcutButton;

    GridItemHolder(EffectGridAdapter owner) {
        this.owner = owner;
        // -1 is below every valid adapter position, so a new holder never matches a cell.
        this.position = -1;
    }
}
