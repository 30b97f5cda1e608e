package com.wellerix.sqlengine;

import com.wellerix.support.IMessageSource;

/**
 * Process-wide settings of the SQL engine.
 */
public final class SQLEngineGenericContext
{
    /** Component id of the SQL engine's messages. */
    public static final int SQL_ENGINE_COMPONENT_ID = 102;

    /**
     * volatile, so a source set on one thread is seen by readers on other threads.
     */
    private static volatile IMessageSource s_msgSrc;

    /**
     * Stores the driver's message source and registers the SQL engine's bundle into it.
     *
     * @param in_msgSrc The message source.
     */
    public static void setDefaultMsgSource(IMessageSource in_msgSrc)
    {
        // The bundle is registered before the field is published, so a reader that sees the source
        // also finds the messages. A null source throws before anything is stored.
        in_msgSrc.registerMessages("com.wellerix.sqlengine.messages", SQL_ENGINE_COMPONENT_ID, "SQLEngine");
        s_msgSrc = in_msgSrc;
    }

    /**
     * @return The message source given to setDefaultMsgSource, or null before.
     */
    public static IMessageSource getDefaultMsgSource()
    {
        return s_msgSrc;
    }
}
