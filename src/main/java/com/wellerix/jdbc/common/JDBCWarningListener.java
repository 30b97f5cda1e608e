package com.wellerix.jdbc.common;

import com.wellerix.dsi.core.impl.DSIDriver;
import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.support.IMessageSource;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.Warning;

import java.sql.SQLWarning;
import java.util.Locale;

/**
 * Collects the warnings posted to a connection or statement as a chain of {@link SQLWarning}s whose
 * text is loaded from the driver's message source.
 */
public class JDBCWarningListener implements IWarningListener
{
    private final Locale m_locale;

    /**
     * The head of the chain; later warnings are appended behind it.
     */
    private SQLWarning m_warnings;

    /**
     * @param in_locale the locale in which the warnings are loaded.
     */
    public JDBCWarningListener(Locale in_locale)
    {
        m_locale = in_locale;
    }

    /**
     * @return the driver's message source, or null before the driver exists.
     */
    @Override
    public IMessageSource getMessageSource()
    {
        DSIDriver driver = DSIDriverSingleton.getInstance();
        // With no driver instance, there is no message source.
        return (null == driver) ? null : driver.getMessageSource();
    }

    /**
     * @return the locale of the connection or statement.
     */
    @Override
    public Locale getLocale()
    {
        return m_locale;
    }

    /**
     * Appends the warning, with its loaded text, to the chain.
     */
    @Override
    public synchronized void postWarning(Warning in_warning)
    {
        IMessageSource src = getMessageSource();
        SQLWarning warning = new SQLWarning(
            src.loadMessage(m_locale, in_warning.getComponentId(), in_warning.getMessageKeyOrText(),
                in_warning.getMessageParams()),
            in_warning.getWarningCode().getSqlState(),
            src.getNativeErrorCode(m_locale, in_warning.getComponentId(), in_warning.getMessageKeyOrText()));
        if (null == m_warnings)
        {
            m_warnings = warning;
        }
        else
        {
            // setNextWarning appends at the end of the chain, so warnings stay in posting order.
            m_warnings.setNextWarning(warning);
        }
    }

    /**
     * @return the first warning of the chain, or null.
     */
    public synchronized SQLWarning getWarnings()
    {
        return m_warnings;
    }

    /**
     * Empties the chain.
     */
    public synchronized void clearWarnings()
    {
        // Warnings already handed out keep their own chain.
        m_warnings = null;
    }
}
