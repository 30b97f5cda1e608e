package com.wellerix.hivecommon.dataengine;

import com.wellerix.dsi.core.impl.DSIStatement;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.dataengine.impl.DSISimpleResultSet;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.dsi.exceptions.NumericOverflowException;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.api.CurrentBufferContext;
import com.wellerix.hivecommon.api.HiveExecutionContext;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.core.BackgroundFetcherExecutionContextMap;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.core.HiveJDBCStatement;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Base class representing a Hive result set
 */
public class HiveJDBCResultSet extends DSISimpleResultSet
{
	/**
	 * Client instance that will be used to execute Hive operations.
	 */
	private IHiveClient m_client;

	/**
	 *  Associated JDBC connection.
	 */
	private HiveJDBCCommonConnection m_connection;

	/**
	 * A context instance for fetcher threads.
	 */
	private CurrentBufferContext m_currentBufferContext;

	/**
	 * A context instance to execution operation.
	 */
	private HiveExecutionContext m_context;

	/**
	 * Background fetcher to retrieve results.
	 */
	private BackgroundFetcher  m_fetcher;

	/**
	 * The result object returned when we submit the fetcher job.
	 */
	private Future<?> m_fetcherResult  = null;

	/**
	 * Flag indicating the result set has open cursor or not.
	 */
	private boolean m_hasOpenCursor;

	/**
	 * Logger instance that will be used to log messages.
	 */
	private final ILogger m_logger;

	/**
	 *  Flag indicating the result instance is for row count or not.
	 */
	private final boolean m_isRowCountResult;

	/**
	 * Associated JDBC statement.
	 */
	private HiveJDBCStatement m_statement;

	/**
	 *  The user set MaxRows property that caps on the running of the operation.
	 */
	private int m_resultSetMaxRow;

	/**
	 * Flag indicating if the user has set MaxRows.
	 */
	private boolean m_resultSetMaxRowSet;

	/**
	 * The number of rows that have fetched from the server.
	 */
	private int m_currentFetchedRows;

	/**
	 * A list of metadata describing result columns.
	 */
	private ArrayList<ColumnMetadata> m_columns;

	/**
	 * Constructs a HiveJDBCResultSet instance.
	 *
	 * @param context The context retrieved when the query is executed
	 * @param client The client instance that will be used to execute Hive operations
	 * @param statement The JDBC statement instance that created this result set
	 * @param connection The associated connection
	 * @param logger Logging system
	 * @param isRowCountResult Flag indicating whether this result set represents row count result.
	 * @throws ErrorException Thrown when communication errors occur
	 */
	public HiveJDBCResultSet(
		HiveExecutionContext context,
		IHiveClient client,
		HiveJDBCStatement statement,
		HiveJDBCCommonConnection connection,
		ILogger logger,
		boolean isRowCountResult)
		throws ErrorException
	{
		LogUtilities.logFunctionEntrance(logger, logger);
		m_context = context;
		m_client = client;
		m_statement = statement;
		m_connection = connection;
		m_logger = logger;
		m_currentBufferContext = new CurrentBufferContext();
		m_hasOpenCursor = false;
		m_isRowCountResult = isRowCountResult;
		m_resultSetMaxRowSet = false;
		m_currentFetchedRows = 0;

		// Statement property 2 holds the result set max rows setting.
		Variant prop = m_statement.getProperty(DSIStatement.DSI_STMT_MAX_ROWS);
		if (null != prop)
		{
			try
			{
				// A value that is not an int, or does not fit one, leaves max rows unset, so no
				// cap applies.
				m_resultSetMaxRow = prop.getInt();
				m_resultSetMaxRowSet = true;
			}
			catch (NumericOverflowException e) {
				m_resultSetMaxRowSet = false;
			} catch (IncorrectTypeException e) {
				m_resultSetMaxRowSet = false;
			}
		}

		// Row-count result sets never load metadata, so m_columns stays null and getSelectColumns
		// returns null unless set later.
		if (!m_isRowCountResult)
		{
			// Retrieve the columns meta data from client instance.
			m_columns = m_client.getResultSetMetadata(m_context);
			// Initialize the currentBufferContext.
			m_currentBufferContext.m_currentRowInBuffer = 0;
			// Column types are indexed in the same order as m_columns.
			m_currentBufferContext.m_columnTypes = new short[m_columns.size()];
			int i = 0;
			for (ColumnMetadata col : m_columns)
			{
				m_currentBufferContext.m_columnTypes[i++] = col.getTypeMetadata().getType();
			}
		}
	}

	/**
	 * Closes this result set.
	 */
	@Override
	public void close()
	{
		// Remove it from the context map.
		if (m_context != null)
		{
			// The context is removed before the cursor is closed, so it leaves the map even if
			// closing fails.
			BackgroundFetcherExecutionContextMap.removeContext(m_context.m_backgroundThreadID);
		}
		// Don't allow exceptions to be thrown here; report them as warnings instead.
		try
		{
			closeCursor();
		}
		catch (ErrorException e)
		{
			// Catch all errors and log as warnings.
			CoreUtils.postWarning(
				e,
				m_client.getWarningListener(),
				WarningCode.GENERAL_WARNING,
				HiveCommonJDBC.HIVE_ERROR,
				HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name());
		}
	}

	/**
	 * @see com.wellerix.dsi.dataengine.impl.DSISimpleResultSet#getData(int, long, long, com.wellerix.dsi.dataengine.utilities.DataWrapper)
	 */
	@Override
	public boolean getData(
		int columnId,
		long byteOffset,
		long bufferLength,
		DataWrapper dataWrapper)
		throws ErrorException
	{
		return m_client.getData(columnId, byteOffset, bufferLength, dataWrapper, m_currentBufferContext);
	}

	/**
	 * Returns -1, a result set never knows the row count for a streaming query.
	 *
	 * @return long Representing the row count.
	 */
	@Override
	public long getRowCount()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		// Hive never knows the number of rows it returns.
		return -1;
	}

	/**
	 * Get the Hive result set select columns.
	 *
	 * @return The select columns.
	 */
	@Override
	public ArrayList<ColumnMetadata> getSelectColumns()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		return m_columns;
	}

	/**
	 * Set all columns to select.
	 *
	 * @param columnMetadata The combination of all columns to select from the result set.
	 */
	public void setSelectColumns(ArrayList<ColumnMetadata> columnMetadata)
	{
		LogUtilities.logFunctionEntrance(m_logger);
		m_columns = columnMetadata;
	}

	/**
	 * Determines if this result set has more rows.
	 *
	 * @return Return true if it has more rows
	 * @throws ErrorException Thrown if communication errors occur
	 */
	@Override
	public boolean hasMoreRows() throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_logger);
		// Hive never knows whether there are more rows to retrieve.
		return true;
	}

	public boolean hasOpenCursor()
	{
		return m_hasOpenCursor;
	}

	/**
	 * Returns whether this result set is for row count or not.
	 *
	 * @return Flag indicating whether it has row count or not.
	 */
	@Override
	public boolean hasRowCount()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		return false;
	}

	/**
	 * Moves to the next row, starting the background fetcher on the first call and
	 * advancing through the fetched buffers afterwards.
	 *
	 * @return false if there are no more rows or the max rows limit has been reached.
	 * @throws ErrorException If fetching is cancelled or fails.
	 */
	@Override
	public boolean moveToNextRow() throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_logger);

		// Stop once the user-set max rows limit is reached.
		if (false == checkMaxRows())
		{
			return false;
		}

		if (null == m_fetcher)
		{
			m_fetcher = new BackgroundFetcher(m_context, m_client, m_logger, m_connection.getSettings());
			// The fetcher runs on the connection's thread pool. The first call waits for the first
			// buffer.
			m_fetcherResult = m_connection.getThreadPool().submit(m_fetcher);

			if (!m_fetcher.getNextBuffer(m_currentBufferContext))
			{
				// An empty first buffer means either cancellation or no rows. Only cancellation
				// closes the operation and throws.
				if (m_fetcher.m_isCancelled)
				{
					m_client.closeOperation(m_context);
					throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name(), "Fetching is cancelled");
				}
				else
				{
					return false;
				}
			}
			m_currentBufferContext.m_currentRowInBuffer = 0;
			m_currentFetchedRows = 0;

		}
		else
		{
			// The row index is advanced first. Running past the buffer's last row marks that
			// buffer consumed before the next one is requested.
			if (++m_currentBufferContext.m_currentRowInBuffer >= m_currentBufferContext.m_currentBuffer.m_numRows)
			{
				m_currentBufferContext.m_currentBuffer.m_isConsumed = true;
				if (!m_fetcher.getNextBuffer(m_currentBufferContext))
				{
					return false;
				}
				m_currentBufferContext.m_currentRowInBuffer = 0;
			}
		}

		// The row is parsed before it is counted, so the counter matches rows returned to the
		// caller.
		m_client.parseRow(m_currentBufferContext);
		m_currentFetchedRows++;
		return true;

	}

	/**
	 * Marks this result set as having an open cursor.
	 */
	public void openCursor()
	{
		m_hasOpenCursor = true;
	}

	/**
	 * Closes the open cursor for this result set.
	 */
	@Override
	protected void doCloseCursor() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		ErrorException exception = null;
		if (null != m_fetcher)
		{
			m_fetcher.stop();
			try
			{
				// The wait lets the fetcher task end before its buffer and references are dropped. A
				// failed wait is reported after they are dropped and the operation is closed.
				m_fetcherResult.get();
			}
			catch (Exception e)
			{
				exception = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
					HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name());
				exception.initCause(e);
			}
			m_currentBufferContext.m_currentBuffer = null;
			m_fetcher = null;
			m_fetcherResult = null;
		}
		// The server operation is closed even when no fetcher was ever started.
		m_client.closeOperation(m_context);
		m_hasOpenCursor = false;
		if (null != exception)
		{
			throw exception;
		}
	}

	/* (non-Javadoc)
	 * @see com.wellerix.dsi.dataengine.impl.DSISimpleResultSet#doMoveToNextRow()
	 */
	@Override
	protected boolean doMoveToNextRow()
	{
		return false;
	}

	/**
	 * Check if we have reached the maximal rows specified by the user.
	 *
	 * @return false if we have reached the user set maximal row limit.
	 */
	private boolean checkMaxRows()
	{
		if (true == m_resultSetMaxRowSet)
		{
			// A limit of 0 means no cap. With a limit of 5, the sixth call returns false after
			// five rows are returned.
			if (m_resultSetMaxRow != 0 && m_currentFetchedRows >= m_resultSetMaxRow)
			{
				return false;
			}
		}
		return true;
	}
}
