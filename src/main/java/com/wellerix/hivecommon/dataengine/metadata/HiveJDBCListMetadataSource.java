package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A metadata source over rows fetched in full when it is created, whose columns are all strings.
 *
 * @param <RowT> the type of one row.
 */
abstract class HiveJDBCListMetadataSource<RowT> implements IMetadataSource
{
    /** The logger. */
    protected final ILogger m_logger;

    /** The rows; empty until the subclass fills it. */
    protected List<RowT> m_rows = new ArrayList<RowT>();

    /** The index of the current row; -1 before the first. */
    private int m_currentIndex = -1;

    /**
     * @param in_logger the logger.
     */
    protected HiveJDBCListMetadataSource(ILogger in_logger)
    {
        m_logger = in_logger;
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            // close only rewinds the cursor. Its error is dropped because close cannot throw.
            closeCursor();
        }
        catch (ErrorException e)
        {
            // Do nothing
        }
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Rewinds to before the first row. The rows are kept, so the source can be walked again.
        m_currentIndex = -1;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // For example, with 3 rows and the index at 2, this gives false.
        return m_currentIndex + 1 < m_rows.size();
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // At the end the index stays on the last row, so currentRow remains valid.
        if (m_currentIndex + 1 >= m_rows.size())
        {
            return false;
        }
        m_currentIndex++;
        return true;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag in_tag, long in_bufferOffset,
            long in_maxSize, DataWrapper in_dataWrapper) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_tag, in_bufferOffset, in_maxSize);
        // Every value is written as a VARCHAR. The offset and maximum size let a long value be
        // read in parts.
        return DSITypeUtilities.outputVarCharStringData(getValue(in_tag), in_dataWrapper,
                in_bufferOffset, in_maxSize);
    }

    /**
     * @return the current row's value for the tag; may be null.
     * @throws ErrorException METADATA_COLUMN_NOT_FOUND for a tag the source does not serve.
     */
    protected abstract String getValue(MetadataSourceColumnTag in_tag) throws ErrorException;

    /**
     * @return the current row.
     */
    protected RowT currentRow()
    {
        // Valid only after moveToNextRow has returned true; at index -1, get throws
        // IndexOutOfBoundsException.
        return m_rows.get(m_currentIndex);
    }

    /**
     * @return the error for a tag this source does not serve.
     */
    protected static ErrorException columnNotFound(MetadataSourceColumnTag in_tag)
    {
        return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                new String[] { in_tag.toString() });
    }

    /**
     * @return the error for a failed fetch: an ErrorException as it is, anything else wrapped
     *         under the key with the cause kept.
     */
    protected static ErrorException fetchError(HiveJDBCMessageKey in_key, Exception in_cause)
    {
        if (in_cause instanceof ErrorException)
        {
            return (ErrorException)in_cause;
        }
        ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                in_key.name(), String.valueOf(in_cause.getMessage()));
        // The cause is kept so that the underlying failure remains visible.
        error.initCause(in_cause);
        return error;
    }
}
