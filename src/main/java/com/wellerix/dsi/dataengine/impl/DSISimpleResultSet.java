package com.wellerix.dsi.dataengine.impl;

import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Base of a forward-only result set; closeCursor and moveToNextRow delegate to hooks.
 */
public abstract class DSISimpleResultSet implements IResultSet
{
    /** Ends the iteration through doCloseCursor(). */
    public void closeCursor() throws ErrorException
    {
        // Subclasses reset their state in doCloseCursor, which close may call as well.
        doCloseCursor();
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        // All advancing goes through the subclass hook.
        return doMoveToNextRow();
    }

    /**
     * Redeclared abstract so that subclasses implement it themselves.
     */
    @Override
    public abstract boolean getData(int in_column, long in_offset, long in_maxSize, DataWrapper out_data)
        throws ErrorException;

    /**
     * Closes the cursor.
     *
     * @throws ErrorException If this fails.
     */
    protected abstract void doCloseCursor() throws ErrorException;

    /**
     * Moves to the next row.
     *
     * @return False when the rows are exhausted.
     * @throws ErrorException If the row cannot be fetched.
     */
    protected abstract boolean doMoveToNextRow() throws ErrorException;
}
