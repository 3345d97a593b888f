package com.fennolor.apps.sbxmegaphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A column holding a page's fragments, that slides by a fraction of its height (the animators'
 * "percentageY").
 */
public class FragmentLinearLayout extends LinearLayout
{
    private float percentageY = 0;

    public FragmentLinearLayout(Context context)
    {
        super(context);
    }

    public FragmentLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public float getPercentageY()
    {
        return percentageY;
    }

    public void setPercentageY(float percentageY)
    {
        this.percentageY = percentageY;
        setTranslationY(getHeight() * percentageY);
    }
}
