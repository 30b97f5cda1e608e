package com.wellerix.hivecommon.dataengine;

import com.wellerix.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.sqlengine.dsiext.dataengine.DSIExtJResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A server table as the SQL engine sees it: only its column metadata. The translated query runs
 * on the server, so the table yields no rows.
 */
public class HiveJDBCPlaceholderTable extends DSIExtJResultSet
{
    /**
     * The list is kept as passed, so later changes by the caller show here.
     */
    private final ArrayList<HiveCommonColumnMetadata> m_columns;

    /**
     * @param in_columns the table's columns, in table order.
     */
    public HiveJDBCPlaceholderTable(ArrayList<HiveCommonColumnMetadata> in_columns)
    {
        m_columns = in_columns;
    }

    /**
     * @return the table's columns.
     */
    @Override
    public List<HiveCommonColumnMetadata> getSelectColumns()
    {
        // The same list is returned, not a copy.
        return m_columns;
    }
}
