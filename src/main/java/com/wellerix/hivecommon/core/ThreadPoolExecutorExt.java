package com.wellerix.hivecommon.core;

import com.wellerix.hivecommon.api.HiveExecutionContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadPoolExecutorExt provides capability to override afterExecute() of ThreadPoolExecutor.
 *
 */
public class ThreadPoolExecutorExt extends ThreadPoolExecutor
{
    /**
     * ThreadPoolExecutorExt constructor.
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime when the number of threads is greater than the core, this is the maximum time
     *                      that excess idle threads will wait for new tasks before terminating
     * @param unit the time unit for the keepAliveTime argument
     * @param workQueue the queue to use for holding tasks before they are executed
     */
    public ThreadPoolExecutorExt(int corePoolSize, int maximumPoolSize,
                                 long keepAliveTime, TimeUnit unit,
                                 BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /**
     * Runs on the worker thread that ran the task, so the current thread ID is the key its context
     * was stored under.
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        // Set to -1 first so the finally block has a value even if reading the thread ID throws.
        long currentThreadId = -1;
        HiveExecutionContext context = null;
        try
        {
            currentThreadId = Thread.currentThread().getId();
            context = BackgroundFetcherExecutionContextMap.getContext(currentThreadId);
            // The superclass hook runs before the error checks, so anything it throws is also
            // recorded on the context.
            super.afterExecute(r, t);
            if (null != t)
            {
                // store the error for the foreground thread
                if (null != context)
                {
                    // A null context means no fetcher registered on this thread, and the error is
                    // then dropped.
                    context.m_backgroundFetcherError = t;
                }
            }
            else if (r instanceof Future<?>)
            {
                ((Future<?>) r).get();
            }
        }
        catch (Throwable th)
        {
            // Catches the ExecutionException from Future.get() and any other failure, so the error
            // reaches the foreground thread instead of being lost.
            if (null != context)
            {
                context.m_backgroundFetcherError = th;
            }
        }
        finally
        {
            if (null != context)
            {
                // Released on every path; the foreground thread waits on this permit with a
                // timeout, so missing it would end in a fetch-end timeout error.
                context.m_fetchEndSemaphore.release();
            }
            // Removal runs even when no context was found, so the map never keeps an entry for a
            // finished task on a reused pool thread.
            BackgroundFetcherExecutionContextMap.removeContext(currentThreadId);
        }
    }
}
