/*
 * A FrameLayout that reads and writes its translation and pivot in density-independent pixels, as
 * percentages of its own size, or as percentages of the screen size, converting each to and from
 * raw pixels. It caches the screen size in pixels at construction and on each configuration
 * change, and the screen-percentage methods use that cache. When dynamic background mode is on,
 * the layout, size-change and configuration callbacks each resize it to 1.3 times its parent's
 * width and the parent's full height, anchored top-left.
 */
package com.fennolor.apps.sbxmegaphone.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.fennolor.apps.sbxmegaphone.AppLog;

public class BackgroundLayout extends FrameLayout
{
	private final static String TAG = "SbxMegaphone.BackgroundLayout";

    /**
     * When true, the three callbacks stretch this view relative to its parent; it is off by
     * default and changed in this class only by setDynamicBackground.
     */
    private boolean mIsDynamicBackground = false;
    protected final static int ORIENTATION_PORTRAIT = 1;
    protected final static int ORIENTATION_LANDSCAPE = 2;
    /**
     * Holds -1 until updateOrientation first runs, then ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE.
     */
    protected int mOrientation = -1;
    /**
     * These hold the screen size in pixels, cached by updateOrientation; the screen-percentage
     * methods do a fresh lookup only when the cached value is zero or below.
     */
    public int mScreenWidth;
    public int mScreenHeight;

	public BackgroundLayout(Context context)
	{
		this(context, null);
	}

	public BackgroundLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BackgroundLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Fills the cached screen size and orientation before any screen-percentage getter or
		// setter can run.
		updateOrientation();
	}

    //= Utilities
    public float getDipX()
    {
        // Divides the pixel translation by the density: at density 2.0, a translation of 100 px
        // reads as 50 dip.
        float density = getResources().getDisplayMetrics().density;
        return getTranslationX() / density;
    }

    public float getDipY()
    {
        float density = getResources().getDisplayMetrics().density;
        return getTranslationY() / density;
    }

    /**
     * Gives the translation as a percentage of the view's own width; before layout the width is 0,
     * so 1280 is used instead, and a translation of 128 px then gives 10.
     */
    public float getPercentageX()
    {
        int w = this.getWidth();
        if (w <= 0)
            w = 1280;

        return (getTranslationX() / (float) w) * 100.0f;
    }

    public float getPercentageY()
    {
        int h = this.getHeight();
        if (h <= 0)
            h = 720;

        return (getTranslationY() / (float) h) * 100.0f;
    }

    /**
     * Gives the pivot as a percentage of the width with the same 1280 fallback; getPivotX returns
     * a float, so the division keeps its fraction.
     */
    public float getPivotPercentageX()
    {
        int w = this.getWidth();
        if (w <= 0)
            w = 1280;

        return (getPivotX() / w) * 100.0f;
    }

    public float getPivotPercentageY()
    {
        int h = this.getHeight();
        if (h <= 0)
            h = 720;

        return (getPivotY() / h) * 100.0f;
    }

    /**
     * Takes the height from the display metrics, but on API 13 and above it is replaced when both
     * configured dimensions are positive. The replacement is the configured dip height converted
     * to pixels and rounded, so 640 dp at density 1.5 gives 960 px.
     */
    public int getScreenHeight()
    {
        int h = 0;
        Configuration configuration = getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        h = metrics.heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            if  ((configuration.screenWidthDp > 0) && (configuration.screenHeightDp > 0))
            {
                w = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, metrics) + 0.5f);
                h = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp, metrics) + 0.5f);
            }
        }

        return h;
    }


    /**
     * Uses the cached screen width, so the percentage is relative to the screen rather than to
     * this view, which may be wider in dynamic mode.
     */
    public float getScreenPercentageX()
    {
        int w = this.mScreenWidth;

        if (w <= 0)
            w = this.getScreenWidth();

        return (getTranslationX() / (float) w) * 100.0f;
    }

    public float getScreenPercentageY()
    {
        int h = this.mScreenHeight;

        if (h <= 0)
            h = this.getScreenHeight();

        return (getTranslationY() / (float) h) * 100.0f;
    }

    /**
     * Uses the same computation as getScreenHeight but returns the width; adding 0.5 before the
     * int cast rounds the converted value to the nearest pixel.
     */
    public int getScreenWidth()
    {
        int w = 0;

        Configuration configuration = getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        w = metrics.widthPixels;
        int h = metrics.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            if  ((configuration.screenWidthDp > 0) && (configuration.screenHeightDp > 0))
            {
                w = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, metrics) + 0.5f);
                h = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp, metrics) + 0.5f);
            }
        }

        return w;
    }
    
    /**
     * Refreshes the cached screen size and orientation, and in dynamic mode resizes this view
     * against the parent's new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	AppLog.logInfo(TAG, "[onConfigurationChanged]");
    	
        super.onConfigurationChanged(newConfig);

        updateOrientation();
        
		if (mIsDynamicBackground)
		{
			try
			{
				final Object parent = this.getParent();
				
				// Skips resizing while the parent has no width yet, since that would produce a
				// zero-width layout.
				if (parent != null && parent instanceof View && ((View)parent).getWidth() > 0)
				{
					final int parentWidth = ((View)parent).getWidth();
					final int parentHeight = ((View)parent).getHeight();
					AppLog.logDebug(TAG, "[onConfigurationChanged] parentWidth " + parentWidth);
					
					// Makes this view 30 percent wider than the parent; a 1000 px parent gives
					// 1300 px, and any fraction is dropped by the int cast.
					final int newWidth = (int)(parentWidth * 1.3f);
					// Sets new params only when the size differs, because setLayoutParams requests
					// another layout pass that calls back into onLayout; without the check, each
					// pass would schedule another.
					if (this.getWidth() != newWidth || this.getHeight() != parentHeight)
					{
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth, parentHeight);
						
						if (lp != null)
						{
							// Pins the oversized view at the parent's top-left, so the extra width
							// extends past the right edge.
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							
							this.setLayoutParams(lp);
							AppLog.logDebug(TAG, "[onConfigurationChanged] newWidth " + newWidth);
						}
					}
				}
			}
			catch (Exception e)
			{
				// A failure while resizing is printed and ignored, so the configuration change
				// still completes.
				e.printStackTrace();
			}
		}
    }

    /**
     * Converts dip to pixels: a value of 50 at density 2.0 sets a translation of 100 px.
     */
    public void setDipX(float x)
    {
        float density = getResources().getDisplayMetrics().density;
        setTranslationX(x * density);
    }

    public void setDipY(float y)
    {
        float density = getResources().getDisplayMetrics().density;
        setTranslationY(y * density);
    }
    
    /**
     * The new value takes effect at the next layout, size or configuration callback; it does not
     * resize the view immediately.
     */
    public void setDynamicBackground(boolean value)
    {
    	mIsDynamicBackground = value;
    }

    /**
     * Inverts getPercentageX with the same 1280 fallback: 10 percent of a 1080 px wide view sets
     * 108 px.
     */
    public void setPercentageX(float x)
    {
        int w = this.getWidth();
        if (w <= 0)
            w = 1280;

        setTranslationX((x * (float) w) / 100.0f);
    }

    public void setPercentageY(float y)
    {
        int h = this.getHeight();
        if (h <= 0)
            h = 720;

        setTranslationY((y * (float) h) / 100.0f);
    }

    /**
     * Places the pivot at a percentage of the width; 50 on a 400 px wide view puts it at 200 px.
     */
    public void setPivotPercentageX(float x)
    {
        int w = this.getWidth();
        if (w <= 0)
            w = 1280;

        setPivotX((x * w) / 100.0f);
    }

    public void setPivotPercentageY(float y)
    {
        int h = this.getHeight();
        if (h <= 0)
            h = 720;

        setPivotY((y * h) / 100.0f);
    }

    /**
     * Converts a screen percentage to pixels through the cached screen width: 25 on a 1080 px
     * screen sets 270 px.
     */
    public void setScreenPercentageX(float x)
    {
        int w = this.mScreenWidth;
        if (w <= 0)
            w = this.getScreenWidth();

        setTranslationX((x * (float) w) / 100.0f);
    }

    public void setScreenPercentageY(float y)
    {
        int h = this.mScreenHeight;
        if (h <= 0)
            h = this.getScreenHeight();

        setTranslationY((y * (float) h) / 100.0f);
    }

    /**
     * Records the orientation and takes the screen size from the display metrics. On API 13 and
     * above, when both configured dip dimensions are positive, the size is instead the configured
     * dimensions converted to pixels. The two orientation branches store the same metrics values;
     * only mOrientation differs.
     */
    protected void updateOrientation()
    {
        Configuration configuration = getResources().getConfiguration();
        // An unchanged orientation is only logged; every value below is recomputed regardless.
        if (mOrientation == configuration.orientation)
        {
            AppLog.logDebug(TAG, "[updateOrientation] unchanged.");
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            AppLog.logInfo(TAG, "[updateOrientation] LANDSCAPE.");
            mOrientation = ORIENTATION_LANDSCAPE;
            mScreenWidth = screenWidth;
            mScreenHeight = screenHeight;
        }
        else
        {
            AppLog.logInfo(TAG, "[updateOrientation] PORTRAIT.");
            mOrientation = ORIENTATION_PORTRAIT;
            mScreenWidth = screenWidth;
            mScreenHeight = screenHeight;
        }

        // Android 3.2 (API 13, 0x0d) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            if  ((configuration.screenWidthDp > 0) && (configuration.screenHeightDp > 0))
            {
                mScreenWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, metrics) + 0.5f);
                mScreenHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp, metrics) + 0.5f);

                AppLog.logDebug(TAG, "[updateOrientation] sw" + configuration.smallestScreenWidthDp + " " + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
            }
        }
    }
    
    /**
     * Applies the same parent-relative resize as onConfigurationChanged once the normal layout
     * pass is done.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        
		if (mIsDynamicBackground)
		{
			try
			{
				final Object parent = this.getParent();
				
				if (parent != null && parent instanceof View && ((View)parent).getWidth() > 0)
				{
					final int parentWidth = ((View)parent).getWidth();
					final int parentHeight = ((View)parent).getHeight();
					AppLog.logDebug(TAG, "[onLayout] parentWidth " + parentWidth);
					
					final int newWidth = (int)(parentWidth * 1.3f);
					// The equality check stops the cycle started by setLayoutParams once the size
					// matches.
					if (this.getWidth() != newWidth || this.getHeight() != parentHeight)
					{
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth, parentHeight);
						
						if (lp != null)
						{
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							
							this.setLayoutParams(lp);
							AppLog.logDebug(TAG, "[onLayout] newWidth " + newWidth);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Measures exactly as FrameLayout does; the width set in dynamic mode arrives through the
     * layout params.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Repeats the parent-relative resize whenever this view's size changes, so a resize made by
     * another callback is checked again here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
		if (mIsDynamicBackground)
		{
			try
			{
				final Object parent = this.getParent();
				
				if (parent != null && parent instanceof View && ((View)parent).getWidth() > 0)
				{
					final int parentWidth = ((View)parent).getWidth();
					final int parentHeight = ((View)parent).getHeight();
					AppLog.logDebug(TAG, "[onSizeChanged] parentWidth " + parentWidth);
					
					final int newWidth = (int)(parentWidth * 1.3f);
					if (this.getWidth() != newWidth || this.getHeight() != parentHeight)
					{
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth, parentHeight);
						
						if (lp != null)
						{
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							
							this.setLayoutParams(lp);
							AppLog.logDebug(TAG, "[onSizeChanged] newWidth " + newWidth);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    }
}
