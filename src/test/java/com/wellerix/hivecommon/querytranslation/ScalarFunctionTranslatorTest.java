package com.wellerix.hivecommon.querytranslation;

import static com.wellerix.hivecommon.querytranslation.ScalarFunctionTranslator.SERVER_TYPE.HIVE;
import static com.wellerix.hivecommon.querytranslation.ScalarFunctionTranslator.SERVER_TYPE.IMPALA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellerix.hivecommon.querytranslation.ScalarFunctionTranslator.SERVER_TYPE;
import com.wellerix.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.parser.type.PTLiteralType;
import com.wellerix.support.exceptions.ErrorException;

import org.junit.Test;

public class ScalarFunctionTranslatorTest
{
    /** Writes a literal as its text; a type-name literal must never be visited. */
    private static final AEDefaultVisitor<String> VISITOR = new AEDefaultVisitor<String>()
    {
        @Override
        public String visit(AELiteral node) throws ErrorException
        {
            if (PTLiteralType.DATATYPE == node.getLiteralType())
            {
                throw new IllegalStateException("type name visited");
            }
            return node.getStringValue();
        }

        @Override
        public String defaultVisit(IAENode node)
        {
            throw new IllegalStateException(node.getLogString());
        }
    };

    /** Dialect translations neither ImpalaQueryTranslatorTest nor HiveQLAENodeVisitorTest reach. */
    @Test
    public void dialectFunctions() throws Exception
    {
        assertEquals("strright(s, 2)", translate(IMPALA, ScalarFunctionID.RIGHT, "s", "2"));
        // INSERT(s, 2, 3, x) replaces 3 characters from position 2. For s = "abcdef" this gives
        // "a" + x + "ef".
        assertEquals("concat(substr(s, 1, 2 - 1), x, substr(s, 2 + 3))",
                translate(IMPALA, ScalarFunctionID.INSERT, "s", "2", "3", "x"));
        assertEquals("locate(a, s, 3)", translate(HIVE, ScalarFunctionID.LOCATE3, "a", "s", "3"));
        // If January 1 has dayofweek 1, January 1 to 7 give week 1. January 8 gives floor((8 + 1 -
        // 2) / 7) + 1 = 2.
        assertEquals("(floor((dayofyear(d) + dayofweek(trunc(d, 'YYYY')) - 2) / 7) + 1)",
                translate(IMPALA, ScalarFunctionID.WEEK, "d"));
        assertEquals("trunc(now(), 'DD')", translate(IMPALA, ScalarFunctionID.CURDATE));
        // One-argument LOG becomes the natural logarithm.
        assertEquals("ln(x)", translate(IMPALA, ScalarFunctionID.LOG, "x"));
    }

    @Test
    public void castAndConvertTargets() throws Exception
    {
        assertEquals("CAST(x AS STRING)", translate(HIVE, ScalarFunctionID.CONVERT, "x", "T:SQL_WVARCHAR"));
        assertEquals("CAST(x AS TIMESTAMP)", translate(IMPALA, ScalarFunctionID.CONVERT, "x", "T:SQL_DATE"));
        assertEquals("CAST(x AS DECIMAL(10,2))", translate(IMPALA, ScalarFunctionID.CAST, "x", "T:DECIMAL(10,2)"));
    }

    @Test
    public void inexpressibleFunctionsFail() throws Exception
    {
        // Each of these must throw ErrorException in the dialect given.
        assertFails(HIVE, ScalarFunctionID.ATAN2, "y", "x");
        assertFails(IMPALA, ScalarFunctionID.TIMESTAMPADD, "k", "1", "d");
        assertFails(HIVE, ScalarFunctionID.CONVERT, "x", "T:SQL_TIME");
        assertFails(IMPALA, ScalarFunctionID.CONVERT, "x", "T:SQL_VARBINARY");
    }

    /**
     * Translates the function over literal arguments; "T:name" is a type-name argument.
     */
    private static String translate(SERVER_TYPE dialect, ScalarFunctionID id, String... args)
            throws ErrorException
    {
        AEValueExprList list = new AEValueExprList();
        for (String arg : args)
        {
            // Arguments prefixed "T:" become type-name literals without the prefix. The rest are
            // character literals, which VISITOR writes unquoted.
            list.addNode(arg.startsWith("T:") ? new AELiteral(PTLiteralType.DATATYPE, arg.substring(2))
                    : new AELiteral(PTLiteralType.CHARSTR, arg));
        }
        return new ScalarFunctionTranslator(VISITOR, dialect)
                .translateScalarFunction(new AEScalarFn(id, id.name(), list));
    }

    private static void assertFails(SERVER_TYPE dialect, ScalarFunctionID id, String... args)
    {
        try
        {
            // The AssertionError from fail is not an ErrorException, so a translation that
            // succeeds still fails the test.
            fail("translated: " + translate(dialect, id, args));
        }
        catch (ErrorException expected)
        {
            // HIVE_TRANSLATION_ERR
        }
    }
}
