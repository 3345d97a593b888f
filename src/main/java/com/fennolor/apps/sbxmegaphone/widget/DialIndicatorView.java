/*
 * An ImageView whose rotation is set from outside. It keeps no value of its own, so the rotation
 * it last received is all it remembers.
 */
package com.fennolor.apps.sbxmegaphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A dial: its image turned to the angle of the value it shows.
 */
public class DialIndicatorView extends ImageView
{
    public DialIndicatorView(Context context)
    {
        super(context);
    }

    public DialIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Turns the dial to angle degrees; with animate, it turns there over a moment. */
    public void setDialValue(int angle, int unused, boolean animate)
    {
        if (animate)
        {
            // The view's animator turns it over 300 ms from its current rotation to the target,
            // for example from 0 to 90 degrees.
            animate().rotation(angle).setDuration(300).start();
        }
        else
        {
            // Without animation, the angle applies at once.
            setRotation(angle);
        }
    }
}
