package com.wellerix.dsi.core.impl;

import com.wellerix.dsi.utilities.DSIPropertyKey;
import com.wellerix.support.ILogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * A log written to the file {@code <LogPath>/<logName>.log}, appended to, one line per entry. The
 * settings {@code LogLevel} (0 off to 6 trace, or a level name: OFF, FATAL, ERROR, WARNING, INFO,
 * DEBUG, TRACE) and {@code LogPath} (default: the working folder), from {@link #configure} or else
 * the JVM system properties of those names, are read when the log is created. Without a level above 0 the log is disabled and writes nothing. Failures to
 * write are ignored.
 */
public class DSILogger implements ILogger
{
    private static final String[] s_levelNames = { "OFF", "FATAL", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE" };

    private static final int ERROR = 2;
    private static final int WARNING = 3;
    private static final int INFO = 4;
    private static final int DEBUG = 5;
    private static final int TRACE = 6;

    private final File m_file;
    private final int m_level;
    /**
     * Volatile because setLocale may run while another thread is writing.
     */
    private volatile Locale m_locale = Locale.getDefault();

    /**
     * Static: configure applies to every log created afterwards, across all connections.
     */
    private static volatile String s_level;
    private static volatile String s_path;

    /**
     * Sets the LogLevel and LogPath of the logs created from now on, over the system properties
     * (a null value keeps the current one). The connection settings of the same names come here.
     */
    public static void configure(String level, String path)
    {
        // A null keeps the earlier value, so once given, a setting cannot fall back to the system
        // property.
        s_level = (null == level) ? s_level : level;
        s_path = (null == path) ? s_path : path;
    }

    /**
     * @param logName  the log's name, which names its file.
     */
    public DSILogger(String logName)
    {
        // Read once here; later calls to configure or property changes do not alter this log's
        // level.
        m_level = parseLevel((null == s_level) ? System.getProperty(DSIPropertyKey.LOG_LEVEL) : s_level);
        String path = (null == s_path) ? System.getProperty(DSIPropertyKey.LOG_PATH) : s_path;
        // A blank or unset path uses the working folder; LogPath " logs " with logName "conn"
        // gives logs/conn.log.
        m_file = new File((null == path || path.trim().isEmpty()) ? "." : path.trim(), logName + ".log");
    }

    private static int parseLevel(String value)
    {
        if (null == value)
        {
            return 0;
        }
        // Names match in any case, e.g. "warning" gives 3.
        int index = Arrays.asList(s_levelNames).indexOf(value.trim().toUpperCase(Locale.ROOT));
        if (0 <= index)
        {
            return index;
        }
        try
        {
            // Numbers are clamped: "9" gives 6 and "-2" gives 0; any other text disables the log.
            return Math.max(0, Math.min(TRACE, Integer.parseInt(value.trim())));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    @Override
    public boolean isEnabled()
    {
        return 0 < m_level;
    }

    /** Sets the locale of the entries' dates. */
    @Override
    public void setLocale(Locale locale)
    {
        m_locale = (null == locale) ? Locale.getDefault() : locale;
    }

    @Override
    public void logError(String packageName, String className, String methodName, String message)
    {
        write(ERROR, packageName, className, methodName, message);
    }

    @Override
    public void logWarning(String packageName, String className, String methodName, String message)
    {
        write(WARNING, packageName, className, methodName, message);
    }

    @Override
    public void logInfo(String packageName, String className, String methodName, String message)
    {
        write(INFO, packageName, className, methodName, message);
    }

    @Override
    public void logDebug(String packageName, String className, String methodName, String message)
    {
        write(DEBUG, packageName, className, methodName, message);
    }

    @Override
    public void logTrace(String packageName, String className, String methodName, String message)
    {
        write(TRACE, packageName, className, methodName, message);
    }

    private void write(int level, String packageName, String className, String methodName, String message)
    {
        // Only entries at or below the configured level are written, so level 0 writes nothing.
        if (level > m_level)
        {
            return;
        }
        // The level is padded to 7, the width of WARNING; fields are month, day, time with
        // milliseconds, level, thread, package.class.method and the message.
        String line = String.format(m_locale, "%1$tb %1$td %1$tT.%1$tL %2$-7s %3$s %4$s.%5$s.%6$s: %7$s%n",
            new Date(), s_levelNames[level], Thread.currentThread().getName(), packageName, className,
            methodName, message);
        // Locks the class, not the instance, so logs sharing a file do not interleave lines; the
        // file is opened and closed for each entry.
        synchronized (DSILogger.class)
        {
            try (OutputStream out = new FileOutputStream(m_file, true))
            {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                // Logging never fails the operation being logged.
            }
        }
    }
}
