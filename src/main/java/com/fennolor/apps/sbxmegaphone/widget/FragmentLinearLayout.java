/*
 * A LinearLayout subclass that adds no behaviour; its two constructors serve creation from code
 * and XML inflation.
 */
package com.fennolor.apps.sbxmegaphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A column holding a page's fragments.
 */
public class FragmentLinearLayout extends LinearLayout
{
    public FragmentLinearLayout(Context context)
    {
        super(context);
    }

    public FragmentLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
