/*
 * A base adapter that copies the given list when built, so later changes to the caller's list do
 * not reach it, and reorders that copy on request. Positions also serve as item ids. reorderItems
 * moves an item in place and notifies observers so the grid redraws; subclasses supply getView.
 */
package com.fennolor.apps.sbxmegaphone.widget.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over its own copy of a list, whose items a DynamicGridView can reorder.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<Object> items;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount)
    {
        this.context = context;
        this.items = new ArrayList<Object>(items);
    }

    public Context getContext()
    {
        return context;
    }

    public List<Object> getItems()
    {
        // Returns the live list, not a copy, so edits made through it change the grid without
        // notifying observers.
        return items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    /** The item at position; null at a position that holds none. */
    @Override
    public Object getItem(int position)
    {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids follow position, so after a reorder an item's id changes with its place.
        return position;
    }

    /** Only positions that hold items take part in a reorder. */
    public boolean canReorder(int position)
    {
        return position >= 0 && position < items.size();
    }

    /** Moves the item at originalPosition to newPosition, the items between shifting by one. */
    public void reorderItems(int originalPosition, int newPosition)
    {
        // Removing and then inserting at the target moves the item: A,B,C,D moved from 0 to 2
        // becomes B,C,A,D. Both positions must be in range or the list throws
        // IndexOutOfBoundsException.
        items.add(newPosition, items.remove(originalPosition));
        notifyDataSetChanged();
    }
}
