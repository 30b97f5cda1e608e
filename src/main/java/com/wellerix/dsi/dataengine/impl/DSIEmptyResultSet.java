package com.wellerix.dsi.dataengine.impl;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;

import java.util.ArrayList;

/**
 * A result set with no columns and no rows.
 */
public class DSIEmptyResultSet extends DSIMemoryResultSet
{
    /**
     * Creates the empty result set.
     */
    public DSIEmptyResultSet()
    {
        // Each instance gets its own lists, and getSelectColumns returns this column list itself.
        super(new ArrayList<ColumnMetadata>(), new ArrayList<Object[]>());
    }
}
