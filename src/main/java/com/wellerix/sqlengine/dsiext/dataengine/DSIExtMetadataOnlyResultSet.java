package com.wellerix.sqlengine.dsiext.dataengine;

import com.wellerix.dsi.dataengine.impl.DSIMemoryResultSet;
import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a prepared query before execution: its columns and no rows. The column list is
 * live, so callers may rename or remove columns in place.
 */
public class DSIExtMetadataOnlyResultSet extends DSIMemoryResultSet
{
    /**
     * @param in_columns The result columns; each is copied into a ColumnMetadata.
     */
    public DSIExtMetadataOnlyResultSet(List<? extends IColumn> in_columns)
    {
        // The caller's columns are copied, so renaming or removing entries in this result set's
        // list leaves them untouched. The row list is empty.
        super(copyColumns(in_columns), new ArrayList<Object[]>());
    }

    private static ArrayList<ColumnMetadata> copyColumns(List<? extends IColumn> in_columns)
    {
        ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        for (IColumn column : in_columns)
        {
            columns.add(ColumnMetadata.copyOf(column));
        }
        return columns;
    }
}
