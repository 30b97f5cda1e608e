package com.wellerix.exceptions;

import com.wellerix.support.IMessageSource;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;
import com.wellerix.support.exceptions.ExceptionType;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.Locale;

/**
 * Turns ErrorExceptions into SQLExceptions.
 */
public class ExceptionConverter
{
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    /** @return the converter. */
    public static ExceptionConverter getInstance()
    {
        return s_instance;
    }

    /**
     * Converts an error: the text is loaded through the listener's message source and locale, the
     * SQLSTATE is the DiagState's, the vendor code is the native error code, and the cause and
     * stack trace are the error's. A TIME_OUT error, or one with the connection-timeout state,
     * becomes an SQLTimeoutException.
     *
     * @param e         the error.
     * @param listener  the listener whose source and locale localize the text (may be null).
     */
    public SQLException toSQLException(ErrorException e, IWarningListener listener)
    {
        IMessageSource src = (null == listener) ? null : listener.getMessageSource();
        // With no listener, or a listener without a locale, the JVM default locale is used.
        Locale locale = (null == listener || null == listener.getLocale()) ? Locale.getDefault() : listener.getLocale();
        // Must run before getMessage() below, which returns the text this loads in the chosen
        // locale.
        e.loadMessage(src, locale);
        String state = e.getDiagState().getSqlState();
        int code = e.getNativeErrorCode(src, locale);
        SQLException result = (ExceptionType.TIME_OUT == e.getExceptionType()
            || DiagState.DIAG_CONN_TIMEOUT_EXPIRED == e.getDiagState())
            ? new SQLTimeoutException(e.getMessage(), state, code)
            : new SQLException(e.getMessage(), state, code);
        // The SQLException is built without a cause, so initCause can be called once here.
        if (null != e.getCause())
        {
            result.initCause(e.getCause());
        }
        // Points the trace at where the error was raised rather than at this method.
        result.setStackTrace(e.getStackTrace());
        return result;
    }
}
