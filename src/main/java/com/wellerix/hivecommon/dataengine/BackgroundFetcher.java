package com.wellerix.hivecommon.dataengine;

import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.api.CurrentBufferContext;
import com.wellerix.hivecommon.api.HiveExecutionContext;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.api.RowsetBuffer;
import com.wellerix.hivecommon.core.BackgroundFetcherExecutionContextMap;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Background fetcher runs in a different thread and fetch data using a double buffer
 * 
 */
public class BackgroundFetcher implements Runnable
{
    /* Reference to the client to runs database queries */
    private IHiveClient m_client;
    
    /* Reference to variables maintained across the foreground thread and background thread */    
    private HiveExecutionContext m_context;
    
    /* Reference to the driver logger */
    private ILogger m_logger;
    
    // Double buffering
    private RowsetBuffer[] m_cachedBuffers;
    
    // Indicates which buffer to cache on the next iteration
    private int m_bufferCacheIndex;
    
    // Indicates which buffer to fetch from on the next iteration
    private int m_bufferFetchIndex;

    /**
     * Counts cached buffers ready for the consumer; starts at 0.
     */
    private Semaphore m_cacheBufferSemaphore;
    /**
     * Permits the fetch thread to fill a buffer; starts at 1, so one fetch happens before any
     * consumption.
     */
    private Semaphore m_fetchBufferSemaphore;

    private boolean m_isRunning;

    // JDBC settings
    private HiveJDBCSettings m_settings;
    
    /**
     * Public and set from the fetch thread with no lock; readers on other threads may see a stale
     * value.
     */
    public boolean m_isCancelled;

    /**
     * Written by the fetch thread and thrown by getNextBuffer on the consumer thread; once set,
     * every later call throws it.
     */
    public ErrorException m_exception = null;
    
    /**
     * BackgroundFetcher constructor
     * 
     * @param context -- reference to shared variables between foreground and background threads
     * @param client -- reference to the Hive client to execute queries against the database
     * @param logger -- reference to the driver logger
     * @param settings -- reference to JDBC settings
     */
    public BackgroundFetcher(HiveExecutionContext context, IHiveClient client, ILogger logger, HiveJDBCSettings settings)
    {
        m_client = client;
        m_context = context;
        m_logger = logger;
        m_settings = settings;
        
        // Both indexes start at 0: the first fetched buffer is also the first consumed.
        m_bufferFetchIndex = 0;
        m_bufferCacheIndex = 0;

        // The consumer waits until a buffer has been cached
        m_cacheBufferSemaphore = new Semaphore(0);
        
        // The cacher may fetch one buffer before waiting for the consumer
        m_fetchBufferSemaphore = new Semaphore(1);
        
        // We will have two buffers that interleave consuming and rendering
        m_cachedBuffers = new RowsetBuffer[2];
        // Two buffers so the consumer can read one while the other is filled.
        m_cachedBuffers[0] = m_client.makeRowsetBuffer();
        m_cachedBuffers[1] = m_client.makeRowsetBuffer();

        m_isRunning = true;
        m_isCancelled = false;
        
        // Assign the thread ID
        m_context.m_foregroundThreadID = Thread.currentThread().getId();
    }

    /**
     * Runs a loop to fetch rows from the server into the cached buffers
     */
    @Override
    public void run()
    {
        // Assign the thread ID and add to the BackgroundFetcherExecutionContextMap
        m_context.m_backgroundThreadID = Thread.currentThread().getId();
        // Registers the context under this worker thread's ID so
        // ThreadPoolExecutorExt.afterExecute can find it, store errors, and release the fetch-end
        // semaphore.
        BackgroundFetcherExecutionContextMap.putContext(m_context.m_backgroundThreadID, m_context);

        while (isRunning())
        {
            try
            {
                // Wait till the foreground thread have consumed the buffer
                m_fetchBufferSemaphore.acquire();
                    
                // Check whether we are still running
                if (!m_isRunning)
                {
                    // stop() releases a permit only to wake this thread; exit here without
                    // fetching.
                    break;
                }
                
                // Fetch rows into the current cache buffer
                m_client.fetchRows(
                    m_context,
                    m_cachedBuffers[m_bufferCacheIndex]);
                
                // Marks fresh data; getNextBuffer rejects a buffer still flagged consumed.
                m_cachedBuffers[m_bufferCacheIndex].m_isConsumed = false;
                
                
                // Check whether the client has more rows to deliver
                if (!m_cachedBuffers[m_bufferCacheIndex].m_serverHasMoreRows)
                {
                    // Exit the loop if we do not expect more data
                    m_isRunning = false;
                }
                else
                {
                    // Alternate between the cached buffers
                    m_bufferCacheIndex = ((m_bufferCacheIndex + 1) % 2);
                }
            }   
            catch (InterruptedException e)
            {
                // We were interrupted
                m_isRunning = false;
                // Interrupt during the wait or fetch ends the loop and is kept for the consumer.
                m_exception = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(), 
                    new String[] { String.valueOf(m_context.m_foregroundThreadID), 
                                   String.valueOf(m_context.m_backgroundThreadID), e.getMessage() });
                m_exception.initCause(e);
            }
            catch (OperationCanceledException e)
            {
                // Cancellation is kept as is, not wrapped, so callers see the original exception
                // type.
                m_exception = e;
                m_isCancelled = true;
                m_isRunning = false;
            }
            catch (ErrorException e)
            {
                m_isRunning = false;
                m_exception = e;
            }
            catch (Throwable e)
            {
                // unexpected failure while fetching
                m_isRunning = false;
                // Any other failure is wrapped with both thread IDs for the consumer.
                m_exception = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(), 
                    new String[] { String.valueOf(m_context.m_foregroundThreadID), 
                                   String.valueOf(m_context.m_backgroundThreadID), e.getMessage() });
                m_exception.initCause(e);
            }
            finally
            {
                // Released on every iteration, even after an error, so a blocked consumer always
                // wakes up and sees m_exception.
                m_cacheBufferSemaphore.release();
            }
        }
        
        // Reached once m_isRunning is false after a last buffer, an error, or stop().
        LogUtilities.logDebug("run() terminating. Foreground thread ID: " + String.valueOf(m_context.m_foregroundThreadID) + 
                              " Background thread ID: " + String.valueOf(m_context.m_backgroundThreadID), m_logger);
    }

    /**
     * Block until next buffer retrieved
     * 
     * @param bufferContext -- reference to current BufferContext for consumption
     * @return true if buffer is available, false if this result set is exhausted. 
     * @throws ErrorException
     */
    public boolean getNextBuffer(CurrentBufferContext bufferContext) throws ErrorException
    {
        // We have captured an exception for the current connection
        if (null != m_exception)
        {
            // Checked before waiting so a failure already recorded is reported without blocking.
            throw m_exception;
        }
        
        // After the last buffer, isRunning is false, so the consumer reads without waiting.
        if (isRunning())
        {
            // wait until at least one buffer has been cached
            try
            {
                // Blocks until the fetch thread has released a permit for a cached buffer or an
                // error.
                m_cacheBufferSemaphore.acquire();
            }
            catch (InterruptedException e)
            {
                m_isRunning = false;
                // Frees the fetch thread so it sees m_isRunning false and exits.
                m_fetchBufferSemaphore.release();
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(), 
                    new String[] { String.valueOf(m_context.m_foregroundThreadID), 
                                   String.valueOf(m_context.m_backgroundThreadID), e.getMessage() });
                ex.initCause(e);
                throw ex;
            }
        }
        
        // Check if any error occurred.
        if (null != m_exception)
        {
            // Checked again because the permit just acquired may signal an error instead of data.
            throw m_exception;
        }
        
        // assign the cached buffer as current buffer
        bufferContext.m_currentBuffer = m_cachedBuffers[m_bufferFetchIndex];
        
        // Throw an error if client tries to consume a buffer that was already consumed
        if (bufferContext.m_currentBuffer.m_isConsumed)
        {                    
            // Reusing a consumed buffer means the two indexes fell out of step; fetching stops.
            m_isRunning = false;
            m_fetchBufferSemaphore.release();
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.ROWSET_BUFFER_ALREADY_CONSUMED_ERR.name(),
                new String[] { String.valueOf(m_context.m_foregroundThreadID), 
                               String.valueOf(m_context.m_backgroundThreadID) });
        }

        // Last buffer: wait for afterExecute to finish, so errors from the task end are seen
        // before reporting end of data.
        if (!bufferContext.m_currentBuffer.m_serverHasMoreRows)
        {
            try
            {
                // Wait for the background thread to signal the end of the fetch
                if (!m_context.m_fetchEndSemaphore.tryAcquire(m_settings.m_fetchEndWaitTime, TimeUnit.SECONDS))
                {
                    // Default tryAcquire timeout, in seconds, comes from FetchEndWaitTime; a
                    // timeout is an error, not end of data.
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.FETCH_END_SEMAPHORE_ERR.name(), 
                        new String[] { String.valueOf(m_context.m_foregroundThreadID), 
                                       String.valueOf(m_context.m_backgroundThreadID) });
                }
                
                Throwable tf = m_context.m_backgroundFetcherError;
                if (null != tf)
                {
                    // There was a fetch error in the background thread.
                    ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(), 
                        new String[] { String.valueOf(m_context.m_foregroundThreadID), 
                            String.valueOf(m_context.m_backgroundThreadID), tf.getMessage() });
                    ee.initCause(tf);
                    throw ee;
                }

                // False means no rows are left; the final buffer is not returned in bufferContext
                // for reading.
                return false;
            }
            catch (InterruptedException e)
            {
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(), 
                    new String[] { String.valueOf(m_context.m_foregroundThreadID), 
                        String.valueOf(m_context.m_backgroundThreadID), e.getMessage() });
                ex.initCause(e);
                throw ex;
            }
            finally
            {
                // Runs on every exit from the last-buffer path so the fetch thread, if blocked,
                // wakes and exits.
                m_isRunning = false;
                this.m_fetchBufferSemaphore.release();
            }
        }
        
        // Moves on to the other buffer; e.g. 0 becomes 1, and 1 becomes 0.
        m_bufferFetchIndex = (m_bufferFetchIndex + 1) % 2;

        // Server errors found in the buffer are raised only after the index has moved on.
        m_client.checkFetchErrors(bufferContext.m_currentBuffer);
        
        // Unblock the fetching thread if we have used the last available buffers
        if (m_bufferFetchIndex == m_bufferCacheIndex)
        {
            m_fetchBufferSemaphore.release();
        }

        return true;
    }

    /**
     * Stop the Background Fetcher.
     */
    public void stop()
    {
        synchronized (this)
        {
            m_isRunning = false;
        }

        m_fetchBufferSemaphore.release();
    }

    /**
     * Check whether the fetcher is running. 
     * 
     * @return -- boolean indicating if the fetcher is currently running.
     */
    synchronized private boolean isRunning()
    {
        return m_isRunning;
    }
}
