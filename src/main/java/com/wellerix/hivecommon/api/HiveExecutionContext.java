/*
 * Holds one statement's working state as public fields, with no methods: the fetch request and
 * execute response, column types, the open-operation flag, cancellation flags and background-fetch
 * bookkeeping.
 */
package com.wellerix.hivecommon.api;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hive.service.cli.thrift.TExecuteStatementResp;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;

public class HiveExecutionContext {
    public TFetchResultsReq m_fetchResultsReq = null;
    public TExecuteStatementResp m_executeResponse = null;
    public short m_columnTypes[] = null;
    public boolean m_hasOpenOperation = false;

    // status flags for cancellation
    public AtomicBoolean m_isCanceled = new AtomicBoolean(false);
    /**
     * AtomicBoolean lets these flags be set and read from different threads without locking.
     */
    public AtomicBoolean m_isManualCanceled = new AtomicBoolean(false);

    public boolean m_isLimitZeroQueryParseFailed = false;
    // background fetching
    public Throwable m_backgroundFetcherError = null;
    /**
     * It starts with zero permits, so an acquire blocks until a release is made.
     */
    public Semaphore m_fetchEndSemaphore = new Semaphore(0);
    public long m_foregroundThreadID = -1;
    public long m_backgroundThreadID = -1;
}
