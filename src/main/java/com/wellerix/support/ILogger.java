package com.wellerix.support;

import java.util.Locale;

/**
 * A log that takes entries at the levels error, warning, info, debug and trace. Each entry names
 * the package, class and method that wrote it.
 */
public interface ILogger
{
    /**
     * @return true when the log writes entries; callers use it to skip building debug output.
     */
    boolean isEnabled();

    /**
     * Sets the locale used for messages written to the log.
     */
    void setLocale(Locale locale);

    /** Writes an error entry. */
    void logError(String packageName, String className, String methodName, String message);

    /** Writes a warning entry. */
    void logWarning(String packageName, String className, String methodName, String message);

    /** Writes an informational entry. */
    void logInfo(String packageName, String className, String methodName, String message);

    /** Writes a debug entry. */
    void logDebug(String packageName, String className, String methodName, String message);

    /** Writes a trace entry (function entrances). */
    void logTrace(String packageName, String className, String methodName, String message);
}
