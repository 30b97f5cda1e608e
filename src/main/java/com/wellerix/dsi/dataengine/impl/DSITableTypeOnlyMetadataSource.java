package com.wellerix.dsi.dataengine.impl;

import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.utilities.DSIMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

/**
 * The table types (TABLE and VIEW), one per row under the tag TABLE_TYPE.
 */
public class DSITableTypeOnlyMetadataSource implements IMetadataSource
{
    /**
     * Rows come back in this order. makeResult sorts them only when asked.
     */
    private static final String[] s_tableTypes = {"TABLE", "VIEW"};

    private int m_currentRow = -1;

    /**
     * @param in_log The log of the creating engine.
     */
    public DSITableTypeOnlyMetadataSource(ILogger in_log)
    {
        // Only logs the entry. No resources are held, so close just resets the cursor.
        LogUtilities.logFunctionEntrance(in_log);
    }

    @Override
    public void close()
    {
        closeCursor();
    }

    @Override
    public void closeCursor()
    {
        m_currentRow = -1;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag in_tag, long in_offset, long in_maxSize,
        DataWrapper out_data) throws ErrorException
    {
        // Fails for any other tag, and for reads before the first row or after the last.
        if (MetadataSourceColumnTag.TABLE_TYPE != in_tag || !(0 <= m_currentRow && m_currentRow < s_tableTypes.length))
        {
            throw DSITypeUtilities.s_DSIMessages.createGeneralException(
                DSIMessageKey.METADATA_COLUMN_NOT_FOUND.name(), String.valueOf(in_tag));
        }
        // Offset and maxSize let a caller read part of the type name.
        return DSITypeUtilities.outputVarCharStringData(s_tableTypes[m_currentRow], out_data, in_offset,
            in_maxSize);
    }

    @Override
    public boolean hasMoreRows()
    {
        return m_currentRow + 1 < s_tableTypes.length;
    }

    @Override
    public boolean moveToNextRow()
    {
        // Stops at one past the last row, so repeated calls keep returning false.
        if (m_currentRow < s_tableTypes.length)
        {
            m_currentRow++;
        }
        return m_currentRow < s_tableTypes.length;
    }
}
