/*
 * A plain record that the GridAdapter fills in and reads back; it holds only the owner and the
 * views of one cell.
 */
package com.fennolor.apps.sbxmegaphone;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a RapidTalk grid cell's child views so getView can skip findViewById when the cell is
 * reused. position starts at -1; pending is the refresh count the views were built for.
 */
class QuoteViewHolder {
    final GridAdapter owner;
    int position;
    int pending;
    TextView title;
    ImageView icon;
    TextView text;
    TextView description;
    TextView description2;
    TextView imageText1;
    TextView imageText2;

    QuoteViewHolder(GridAdapter owner) {
        this.owner = owner;
        // -1 is below every valid position, so a new holder matches no cell yet.
        this.position = -1;
    }
}
