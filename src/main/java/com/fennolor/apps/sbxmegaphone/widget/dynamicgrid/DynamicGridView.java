/*
 * A GridView with a drag mode for reordering. startEditMode accepts only a reorderable position in
 * a BaseDynamicGridAdapter and records it. In edit mode, every touch is consumed, and a move onto
 * another reorderable cell has the adapter move the dragged item there, after which the new
 * position is tracked. Lifting or cancelling hands the drop to the drop listener; outside edit
 * mode, touches get normal grid handling.
 */
package com.fennolor.apps.sbxmegaphone.widget.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid whose items can be reordered: in edit mode, started on an item, the item follows the
 * finger across the cells, and lifting the finger drops it.
 */
public class DynamicGridView extends GridView
{
    public interface OnDragListener
    {
        void onDragStarted(int position, int x, int y);

        void onDragPositionsChanged(int oldPosition, int newPosition, int x, int y);
    }

    public interface OnDropListener
    {
        void onActionDrop(int x, int y);
    }

    private OnDragListener dragListener = null;
    private OnDropListener dropListener = null;
    private boolean editMode = false;
    /**
     * The dragged item's current position, updated as it moves; INVALID_POSITION when nothing is
     * being dragged.
     */
    private int dragPosition = AdapterView.INVALID_POSITION;
    private int lastX = 0;
    /**
     * The last touch point in view coordinates, recorded on every event so that startEditMode can
     * report where the drag began.
     */
    private int lastY = 0;

    public DynamicGridView(Context context)
    {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener)
    {
        dragListener = listener;
    }

    public void setOnDropListener(OnDropListener listener)
    {
        dropListener = listener;
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    /** Starts dragging the item at position. */
    public void startEditMode(int position)
    {
        if (!(getAdapter() instanceof BaseDynamicGridAdapter) || !((BaseDynamicGridAdapter) getAdapter()).canReorder(position))
        {
            return;
        }
        editMode = true;
        dragPosition = position;
        if (dragListener != null)
        {
            // The coordinates come from the last touch event this view received, or 0,0 if there
            // has been none.
            dragListener.onDragStarted(position, lastX, lastY);
        }
    }

    public void stopEditMode()
    {
        editMode = false;
        dragPosition = AdapterView.INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Recorded before the mode check, so the point stays current even for touches the grid
        // handles itself.
        lastX = (int) event.getX();
        lastY = (int) event.getY();
        if (!editMode)
        {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_MOVE:
            // pointToPosition returns INVALID_POSITION outside the cells, which canReorder
            // rejects, so the item stays where it is.
            int target = pointToPosition(lastX, lastY);
            BaseDynamicGridAdapter adapter = (BaseDynamicGridAdapter) getAdapter();
            if (target != dragPosition && adapter.canReorder(target))
            {
                // Example: dragging from 1 over cell 3 moves the item to 3, and the listener gets
                // 1 and 3. dragPosition then becomes 3, so the next move compares from there.
                adapter.reorderItems(dragPosition, target);
                if (dragListener != null)
                {
                    dragListener.onDragPositionsChanged(dragPosition, target, lastX, lastY);
                }
                dragPosition = target;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // When a drop listener is set, ending edit mode is left to it; without one, the mode
            // ends here.
            if (dropListener != null)
            {
                dropListener.onActionDrop(lastX, lastY);
            }
            else
            {
                stopEditMode();
            }
            break;
        default:
            break;
        }
        // Every event is consumed in edit mode, so the grid neither scrolls nor registers clicks
        // during a drag.
        return true;
    }
}
