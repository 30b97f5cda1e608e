package com.wellerix.dsi.utilities;

/**
 * Connection setting keys consumed by the DSI layer itself. Drivers extend this class with their
 * own keys.
 */
public class DSIPropertyKey
{
    /**
     * Log level, 0 (off) to 6: 1 fatal and 2 error, 3 warning, 4 info, 5 debug, 6 trace. Read
     * by DSILogger from the JVM system property of this name.
     */
    public static final String LOG_LEVEL = "LogLevel";

    /** Folder of the log files. Read by DSILogger from the JVM system property of this name. */
    public static final String LOG_PATH = "LogPath";
}
