/*
 * A scrollable tab row for a ViewPager. setViewPager registers a page listener and builds one
 * TextView per page title inside an inner LinearLayout. Tapping a tab calls setCurrentItem, and
 * each page selection recolours the tabs before passing the event to the optional outside
 * listener. Colours come only from adapters that implement TextTabProvider. After an adapter
 * change, the tabs are rebuilt only when notifyPageTabsChanged is called.
 */
package com.fennolor.apps.sbxmegaphone.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of page titles for a ViewPager: a tap opens the page, and the selected title takes the
 * colour the adapter gives it.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView
{
    /** An adapter that colours its titles. */
    public interface TextTabProvider
    {
        int getPageTitleColor(int position, boolean isSelected);
    }

    /**
     * The only direct child, since a HorizontalScrollView holds just one. Its tabs sit in page
     * order, so a child's index equals its page position.
     */
    private final LinearLayout tabs;
    private ViewPager pager = null;
    /**
     * Read when each event arrives, so it can be set before or after setViewPager.
     */
    private ViewPager.OnPageChangeListener listener = null;

    public PagerSlidingTabStrip(Context context)
    {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        tabs = new LinearLayout(context);
        addView(tabs);
    }

    /** Told of the pager's page changes after the strip. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        this.listener = listener;
    }

    public void setViewPager(ViewPager pager)
    {
        this.pager = pager;
        // Added rather than set, so the pager keeps any listeners it already has.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels)
            {
                if (listener != null)
                {
                    listener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                // Colours are updated before the outside listener hears of the change, so it
                // already sees the new colours.
                colourTabs();
                if (listener != null)
                {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                if (listener != null)
                {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
        // Builds the tabs at once, so the pager should have its adapter before this call.
        notifyPageTabsChanged();
    }

    /** Builds the tabs anew from the adapter's titles. */
    public void notifyPageTabsChanged()
    {
        // Views are recreated rather than updated, so a changed page count is handled. With no
        // pager or no adapter, the strip ends up empty.
        tabs.removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
        {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // position is a final copy of i, so each tab opens its own page.
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            tabs.addView(tab);
        }
        colourTabs();
    }

    private void colourTabs()
    {
        // pager is used without a check, so setViewPager must have run first. Example: with three
        // tabs and page 1 current, the provider is asked for (0,false), (1,true) and (2,false).
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; adapter instanceof TextTabProvider && i < tabs.getChildCount(); i++)
        {
            ((TextView) tabs.getChildAt(i)).setTextColor(
                    ((TextTabProvider) adapter).getPageTitleColor(i, i == pager.getCurrentItem()));
        }
    }
}
