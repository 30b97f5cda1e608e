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
 * A metadata source without rows, for catalog functions that have nothing to report.
 */
public class DSIEmptyMetadataSource implements IMetadataSource
{
    /**
     * @param in_log The log of the creating engine.
     */
    public DSIEmptyMetadataSource(ILogger in_log)
    {
        // Only logs entry; the source holds nothing, so close and closeCursor have nothing to
        // release.
        LogUtilities.logFunctionEntrance(in_log);
    }

    @Override
    public void close()
    {
    }

    @Override
    public void closeCursor()
    {
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag in_tag, long in_offset, long in_maxSize,
        DataWrapper out_data) throws ErrorException
    {
        // There is never a current row, so any column read fails, with the tag in the message.
        throw DSITypeUtilities.s_DSIMessages.createGeneralException(
            DSIMessageKey.METADATA_COLUMN_NOT_FOUND.name(), String.valueOf(in_tag));
    }

    @Override
    public boolean hasMoreRows()
    {
        return false;
    }

    @Override
    public boolean moveToNextRow()
    {
        // False at once, so callers read zero rows.
        return false;
    }
}
