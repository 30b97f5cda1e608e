package com.wellerix.support;

import com.wellerix.support.exceptions.ErrorException;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that write log entries. The package, class and method of each entry are those of
 * the calling method, found on the stack. Every method accepts a null log and throws nothing.
 */
public final class LogUtilities
{
    /**
     * These are level codes for write. Any value not matched there, including TRACE, goes to
     * logTrace.
     */
    private static final int ERROR = 0;
    private static final int WARNING = 1;
    private static final int INFO = 2;
    private static final int DEBUG = 3;
    private static final int TRACE = 4;

    /** Helper classes whose frames are skipped when the calling method is looked up. */
    private static final List<String> s_helperClasses =
        Arrays.asList(LogUtilities.class.getName(), "com.wellerix.jdbc.common.CommonCoreUtils");

    /**
     * Logs the entrance of the calling method with its arguments, at trace level.
     */
    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        // The check is done here so deepToString of the arguments is skipped when logging is off.
        // write checks again.
        if (null != log && log.isEnabled())
        {
            // deepToString also expands nested arrays. A null args array prints "null".
            write(log, TRACE, "Entering with " + Arrays.deepToString(args));
        }
    }

    /** Logs a debug message. */
    public static void logDebug(String msg, ILogger log)
    {
        write(log, DEBUG, msg);
    }

    /** Logs an informational message. */
    public static void logInfo(String msg, ILogger log)
    {
        write(log, INFO, msg);
    }

    /** Logs a warning message. */
    public static void logWarning(String msg, ILogger log)
    {
        write(log, WARNING, msg);
    }

    /** Logs an error exception as a warning. */
    public static void logWarning(ErrorException e, ILogger log)
    {
        write(log, WARNING, describe(e));
    }

    /** Logs an exception, and its cause, as an error. */
    public static void logError(Exception e, ILogger log)
    {
        write(log, ERROR, describe(e));
    }

    private static String describe(Throwable e)
    {
        if (null == e)
        {
            return "null";
        }
        // Only the direct cause is shown, not the causes behind it.
        return (null == e.getCause()) ? e.toString() : e + "; caused by: " + e.getCause();
    }

    private static void write(ILogger log, int level, String msg)
    {
        if (null == log || !log.isEnabled())
        {
            return;
        }
        StackTraceElement frame = caller();
        String className = frame.getClassName();
        int dot = className.lastIndexOf('.');
        // A class in the default package has no dot. lastIndexOf gives -1, pkg is "" and
        // substring(0) keeps the full name.
        String pkg = (0 > dot) ? "" : className.substring(0, dot);
        String cls = className.substring(dot + 1);
        String method = frame.getMethodName();
        switch (level)
        {
            case ERROR:
                log.logError(pkg, cls, method, msg);
                break;
            case WARNING:
                log.logWarning(pkg, cls, method, msg);
                break;
            case INFO:
                log.logInfo(pkg, cls, method, msg);
                break;
            case DEBUG:
                log.logDebug(pkg, cls, method, msg);
                break;
            default:
                log.logTrace(pkg, cls, method, msg);
        }
    }

    private static StackTraceElement caller()
    {
        // The first frames belong to caller, write and the public helper, all in LogUtilities.
        // Skipping them, and CommonCoreUtils frames, leaves the method that asked for the entry.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement frame : stack)
        {
            if (!s_helperClasses.contains(frame.getClassName()))
            {
                return frame;
            }
        }
        // Reached only when every frame belongs to a helper class. The entry then gets empty names
        // instead of throwing.
        return new StackTraceElement("", "", null, -1);
    }
}
