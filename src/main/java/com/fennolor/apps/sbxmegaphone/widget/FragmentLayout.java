/*
 * A FrameLayout that stores a horizontal offset as a fraction of its width and applies it as
 * translation, so an animator can slide it through setPercentageX. Two flags govern touch. With
 * touchEnabled false, the panel takes every touch itself. With parentInterceptTouchEnabled false,
 * it asks its parent at each down not to intercept.
 */
package com.fennolor.apps.sbxmegaphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A panel that slides by a fraction of its width (the animators' "percentageX"), and can stop
 * touches from reaching its children.
 */
public class FragmentLayout extends FrameLayout
{
    private float percentageX = 0;
    private boolean touchEnabled = true;
    private boolean parentInterceptTouchEnabled = true;

    public FragmentLayout(Context context)
    {
        super(context);
    }

    public FragmentLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public float getPercentageX()
    {
        return percentageX;
    }

    /** Moves the panel by percentageX of its width; 1 is one width to the right. */
    public void setPercentageX(float percentageX)
    {
        this.percentageX = percentageX;
        // The translation uses the width at the moment of the call: 0.5 on a 400-pixel panel moves
        // it 200 pixels. Before layout the width is 0, so the panel does not move.
        setTranslationX(getWidth() * percentageX);
    }

    public void setTouchEnabled(boolean touchEnabled)
    {
        this.touchEnabled = touchEnabled;
    }

    /** Whether the parent may take this panel's touches, a pager's swipe for one. */
    public void setParentInterceptTouchEnabled(boolean enabled)
    {
        parentInterceptTouchEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
        {
            // Sent on every down, so the parent's permission follows the current flag for each new
            // gesture.
            getParent().requestDisallowInterceptTouchEvent(!parentInterceptTouchEnabled);
        }
        // With touch disabled, the panel intercepts every event and onTouchEvent then consumes it,
        // so its children never receive them.
        return !touchEnabled || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return !touchEnabled || super.onTouchEvent(event);
    }
}
