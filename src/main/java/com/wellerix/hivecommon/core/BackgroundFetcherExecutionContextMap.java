/*
 * Keeps one process-wide map from thread id to HiveExecutionContext, so code on a background
 * thread can find the context registered for it. getContext, putContext and removeContext each
 * lock the map itself, so their calls never overlap. getContext returns null for an id with no
 * entry. Entries stay until removeContext is called for that id.
 */
package com.wellerix.hivecommon.core;

import com.wellerix.hivecommon.api.HiveExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class BackgroundFetcherExecutionContextMap {
    // This is a hash map initialized to a size of 64K elements with a known default load factor of 0.75
    private static Map<Long, HiveExecutionContext> s_backgroundThreadToContext = new HashMap<Long, HiveExecutionContext>(
            65535);

    public static HiveExecutionContext getContext(Long threadId) {
        HiveExecutionContext returnVal = null;
        synchronized (s_backgroundThreadToContext) {
            returnVal = s_backgroundThreadToContext.get(threadId);
        }

        return returnVal;
    }

    public static void putContext(Long threadId, HiveExecutionContext ec) {
        synchronized (s_backgroundThreadToContext) {
            s_backgroundThreadToContext.put(threadId, ec);
        }
    }

    /**
     * Removing an id that has no entry leaves the map unchanged.
     */
    public static void removeContext(Long threadId) {
        synchronized (s_backgroundThreadToContext) {
            s_backgroundThreadToContext.remove(threadId);
        }
    }
}
