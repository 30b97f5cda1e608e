package com.wellerix.support;

import java.util.Locale;

/**
 * Receives the warnings posted by a connection or statement.
 */
public interface IWarningListener
{
    /**
     * Queues a warning.
     */
    void postWarning(Warning warning);

    /**
     * @return the message source used to localize the warnings.
     */
    IMessageSource getMessageSource();

    /**
     * @return the locale of the connection or statement.
     */
    Locale getLocale();
}
