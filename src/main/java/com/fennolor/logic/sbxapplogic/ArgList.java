package com.fennolor.logic.sbxapplogic;

import java.util.ArrayList;

/**
 * The Class ArgList.
 */
public class ArgList
{
    
    /** The last index. */
    int lastIndex;
    
    /** The selected index. */
    int selectedIndex;
    
    /**
     * Instantiates a new arg list.
     */
    public ArgList()
    {
        // Both indexes start at -1, meaning no index has been set yet.
        lastIndex = -1;
        selectedIndex = -1;
        values = null;
    }

    /**
     * Adds the value.
     * 
     * @param value
     *            the value
     * @return the arg list
     */
    public ArgList addValue(Object value)
    {
        // The list is created on the first add, so getValue has to handle a null list.
        if(values == null)
        {
            values = new ArrayList<Object>();
        }

        if(values != null)
        {
            values.add(value);
        }

        return this;
    }

    /**
     * Gets the value.
     * 
     * @param index
     *            the index
     * @return the value, or null if the index is out of range
     */
    public Object getValue(int index)
    {
        // A missing list or an out-of-range index both give null, which looks the same as a stored
        // null.
        if(values != null && index >= 0 && index < values.size())
        {
            return values.get(index);
        }

        return null;
    }

    /** The values. */
    ArrayList<Object> values;
}
