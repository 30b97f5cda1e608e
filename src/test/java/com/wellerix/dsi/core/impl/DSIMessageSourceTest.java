package com.wellerix.dsi.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wellerix.exceptions.ExceptionConverter;
import com.wellerix.support.IMessageSource;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.Warning;
import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.Locale;

import org.junit.Test;

public class DSIMessageSourceTest
{
    /**
     * Each registered component gets the prefix "[V][name](id)", e.g. "[V][Drv](101)". Vendor "V"
     * is the first bracket.
     */
    private static DSIMessageSource source()
    {
        DSIMessageSource src = new DSIMessageSource();
        src.registerMessages("com.wellerix.hivecommon.core.messages", 101, "Drv");
        src.registerMessages("com.wellerix.dsi.core.impl.test_messages", 7, "Test");
        src.setVendorName("V");
        return src;
    }

    @Test
    public void formattingToleratesAnyParameters()
    {
        IMessageSource src = source();
        Locale l = Locale.ROOT;
        // A {0,number,#} placeholder takes a non-numeric parameter as it is.
        assertEquals("[V][Drv](101) The query was cancelled when exceeding the timeout Fetching is cancelleds.",
            src.loadMessage(l, 101, "HIVE_QUERY_EXE_CANCEL", "Fetching is cancelled"));
        // Missing parameters leave their placeholders.
        assertEquals("[V][Drv](101) Batch statement not fully executed. {0} of {1} statement(s) executed.",
            src.loadMessage(l, 101, "HIVE_QUERY_EXE_BATCH_ERR"));
        // Parameters no placeholder refers to are appended; quotes come out single.
        assertEquals("[V][Drv](101) The default x property value couldn't be set in the connection: the x shema"
            + " name is not defined. extra", src.loadMessage(l, 101, "CONN_DEFAULT_PROP_ERR_SCHEMA_NAME_NOT_DEFINED",
                "x", "extra"));
        // Unknown keys, literal text and empty keys format as the text plus the parameters.
        assertEquals("[V][Drv](101) Can't strip. a, b", src.loadMessage(l, 101, "Can't strip.", "a", "b"));
        // The empty key adds no text, so the parameter follows the prefix with no separator.
        assertEquals("[V][Drv](101) p", src.loadMessage(l, 101, "", "p"));
        // Component 5 is not registered, so the prefix has no component name and the key prints as
        // text followed by ": p".
        assertEquals("[V](5) K: p", src.loadMessage(l, 5, "K", "p"));
        // Native codes without a KEY.code entry (for one with it: the converter test) are the component id.
        assertEquals(101, src.getNativeErrorCode(l, 101, "CONN_SESSION_ERR"));
        assertEquals(3, src.getNativeErrorCode(l, 3, "UNREGISTERED"));
    }

    @Test
    public void converterMapsStateCodeTextTimeoutAndCause()
    {
        final DSIMessageSource src = source();
        IWarningListener listener = new IWarningListener()
        {
            public void postWarning(Warning w)
            {
            }

            public IMessageSource getMessageSource()
            {
                return src;
            }

            public Locale getLocale()
            {
                return Locale.ROOT;
            }
        };
        IOException cause = new IOException("io");
        ErrorException coded = new ErrorException(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, 7, "CODED", "x");
        coded.initCause(cause);
        SQLException sql = ExceptionConverter.getInstance().toSQLException(coded, listener);
        // The exception type is DEFAULT, so the timeout subclass here follows from the HYT01
        // state.
        assertTrue(sql instanceof SQLTimeoutException);
        assertEquals("HYT01", sql.getSQLState());
        // 12010 comes from the CODED.code entry of the test bundle, not from the component id 7.
        assertEquals(12010, sql.getErrorCode());
        assertEquals("[V][Test](12010) Coded x", sql.getMessage());
        // The converted exception must keep the original cause object itself, not a copy.
        assertSame(cause, sql.getCause());
    }
}
