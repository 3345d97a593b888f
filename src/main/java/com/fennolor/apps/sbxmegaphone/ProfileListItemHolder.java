/*
 * A plain record that the SelectionListAdapter fills in and reads back; it has no logic of its
 * own.
 */
package com.fennolor.apps.sbxmegaphone;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a RapidTalk list row's child views. position starts at -1; pending is the refresh count
 * the views were built for.
 */
class ProfileListItemHolder {
    final SelectionListAdapter owner;
    int position;
    int pending;
    ImageView icon;
    TextView title;
    TextView text;
    TextView description;
    TextView imageText1;
    TextView imageText2;

    ProfileListItemHolder(SelectionListAdapter owner) {
        this.owner = owner;
        // -1 is below every valid position, so a new holder matches no row yet.
        this.position = -1;
    }
}
