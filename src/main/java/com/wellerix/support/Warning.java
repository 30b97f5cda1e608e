package com.wellerix.support;

/**
 * A warning whose text is resolved later from its component id, message key (or literal text) and
 * parameters.
 */
public class Warning
{
    private final WarningCode m_code;
    private final int m_componentId;
    private final String m_messageKeyOrText;
    private final String[] m_params;

    /**
     * @param code              the warning code.
     * @param componentId       the component whose bundle holds the key.
     * @param messageKeyOrText  the message key, or literal text.
     * @param params            the message parameters.
     */
    public Warning(WarningCode code, int componentId, String messageKeyOrText, String... params)
    {
        m_code = code;
        m_componentId = componentId;
        m_messageKeyOrText = messageKeyOrText;
        // A null varargs array becomes empty, so getMessageParams never returns null. A non-null
        // array is kept as is, not copied, so later changes by the caller show through.
        m_params = (null == params) ? new String[0] : params;
    }

    /** @return the warning code. */
    public WarningCode getWarningCode()
    {
        return m_code;
    }

    /** @return the component id. */
    public int getComponentId()
    {
        return m_componentId;
    }

    /** @return the message key, or literal text. */
    public String getMessageKeyOrText()
    {
        return m_messageKeyOrText;
    }

    /** @return the message parameters (never null). */
    public String[] getMessageParams()
    {
        return m_params;
    }
}
