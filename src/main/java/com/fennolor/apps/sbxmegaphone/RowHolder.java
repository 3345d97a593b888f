/*
 * Per-row view cache for AboutDrawerAdapter, holding a row's title, subtitle and checkbox views
 * and its position, which is -1 until it is assigned.
 */
package com.fennolor.apps.sbxmegaphone;

import android.widget.CompoundButton;
import android.widget.TextView;

class RowHolder {

    TextView titleText;
    TextView subtitleText;
    CompoundButton checkBox;
	int position;
	final AboutDrawerAdapter owner;
	

	RowHolder(AboutDrawerAdapter owner){
	    this.owner = owner;
		position = -1;
        titleText = null;
        subtitleText = null;
        checkBox = null;
    }

}
