package com.wellerix.support.exceptions;

import com.wellerix.support.IMessageSource;

import java.util.Locale;

/**
 * A checked error that carries a component id, a message key (or literal text) and parameters.
 * Its text is resolved lazily: until {@link #loadMessage} is called, {@link #getMessage()} returns
 * the key followed by its parameters. No constructor sets a cause, so callers may still call
 * {@link #initCause}.
 */
public class ErrorException extends Exception
{
    private final DiagState m_diagState;
    private final int m_componentId;
    private final String m_messageKey;
    private final String[] m_params;

    /** Set by ExceptionBuilder. */
    ExceptionType m_exceptionType = ExceptionType.DEFAULT;

    /**
     * volatile, so a text loaded on one thread is seen by getMessage on another. Loading again
     * overwrites the earlier text.
     */
    private volatile String m_loadedMessage;

    /**
     * @param diagState    the diagnostic state.
     * @param componentId  the component whose bundle holds the key.
     * @param messageKey   the message key, or literal text.
     * @param params       the message parameters.
     */
    public ErrorException(DiagState diagState, int componentId, String messageKey, String... params)
    {
        // Throwable's own message stays null. getMessage is overridden to build the text from the
        // key and the parameters.
        super();
        m_diagState = (null == diagState) ? DiagState.DIAG_GENERAL_ERROR : diagState;
        m_componentId = componentId;
        // A null key becomes "", so before loading getMessage gives just the parameters, e.g. "a,
        // b".
        m_messageKey = (null == messageKey) ? "" : messageKey;
        // A non-null array is kept, not copied, so later changes by the caller show in the
        // message.
        m_params = (null == params) ? new String[0] : params;
    }

    /**
     * Creates a general error (HY000).
     */
    public ErrorException(int componentId, String messageKey, String... params)
    {
        this(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, params);
    }

    /** @return the message key, or the literal text the exception was built from. */
    public String getMessageKeyOrText()
    {
        return m_messageKey;
    }

    /** @return the parameters as given (never null). */
    public String[] getMessageParams()
    {
        return m_params;
    }

    /** @return the diagnostic state. */
    public DiagState getDiagState()
    {
        return m_diagState;
    }

    /** @return the exception type. */
    public ExceptionType getExceptionType()
    {
        return m_exceptionType;
    }

    /**
     * Resolves the localized text through the source and keeps it for {@link #getMessage()}.
     */
    public void loadMessage(IMessageSource src, Locale locale)
    {
        if (null != src)
        {
            // With a null source, any text loaded earlier stays in place.
            m_loadedMessage = src.loadMessage(locale, m_componentId, m_messageKey, m_params);
        }
    }

    /**
     * @return the native error code of (component, key); the component id without a source.
     */
    public int getNativeErrorCode(IMessageSource src, Locale locale)
    {
        return (null == src) ? m_componentId : src.getNativeErrorCode(locale, m_componentId, m_messageKey);
    }

    /**
     * @return the loaded text, or the key followed by its parameters before loading.
     */
    @Override
    public String getMessage()
    {
        String loaded = m_loadedMessage;
        // E.g. key "K" with parameter "p" reads "K: p" until loadMessage is called.
        return (null != loaded) ? loaded : ExceptionUtilities.appendParams(m_messageKey, m_params);
    }
}
