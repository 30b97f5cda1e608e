package com.wellerix.hivecommon.api;

/**
 * What the client needs from the executor running a statement: the timeout and the cancel state.
 */
public interface IExecutorUtility
{
    /** @return the context of the running statement, or null before it started. */
    HiveExecutionContext getExeContext();

    /** Records the context of the running statement. */
    void setExeContext(HiveExecutionContext context);

    /** @return true if a cancel arrived before the statement had a context. */
    boolean isCancellationMissed();

    /** Records that a cancel arrived before the statement had a context. */
    void setCancellationMissed();

    /** Clears the missed-cancel flag. */
    void unSetCancellationMissed();

    /** @return the query timeout in milliseconds; 0 means none. */
    int getQueryTimeout() throws Exception;
}
