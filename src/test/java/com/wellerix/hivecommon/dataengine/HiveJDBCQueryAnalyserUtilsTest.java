package com.wellerix.hivecommon.dataengine;

import static com.wellerix.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils.analyzeUseStatement;
import static com.wellerix.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils.queryAnalysis;
import static com.wellerix.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils.removeWithExpression;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Beyond the simple WITH and USE statements NativeQueryTest runs. */
public class HiveJDBCQueryAnalyserUtilsTest
{
    @Test
    public void leadingKeyword()
    {
        // "desc" maps to DESCRIBE; case and leading blanks do not matter.
        assertEquals("DESCRIBE", queryAnalysis("desc t"));
        assertEquals("DESCRIBE", queryAnalysis("  Describe formatted t"));
        // Leading parentheses are skipped before the keyword.
        assertEquals("SELECT", queryAnalysis("((select 1))"));
        // Null gives the empty string, not null.
        assertEquals("", queryAnalysis(null));
    }

    @Test
    public void withListRemoved()
    {
        // The ')' inside quotes does not close the WITH element; the rest comes back upper-cased.
        assertEquals("SELECT * FROM A",
                removeWithExpression("with a as (select ')' x from t) select * from a"));
        assertEquals("INSERT INTO T SELECT * FROM B", removeWithExpression(
                "WITH `a` (c1, c2) AS (SELECT 1, 2), b AS(SELECT (1)) insert into t select * from b"));
        // Not a well-formed WITH list: returned as given.
        String open = "WITH a AS (SELECT 1 select";
        assertEquals(open, removeWithExpression(open));
        // WITHOUT is not the WITH keyword.
        assertEquals("WITHOUT x", removeWithExpression("WITHOUT x"));
        // Without AS this is no WITH list, so it comes back unchanged.
        assertEquals("with a select 1", removeWithExpression("with a select 1"));
    }

    @Test
    public void useStatementSchema()
    {
        // Backticks, the semicolon and surrounding blanks are stripped.
        assertEquals("db", analyzeUseStatement(" use `db` ; "));
        assertNull(analyzeUseStatement("USE ;"));
        // USER must not be read as USE.
        assertNull(analyzeUseStatement("USER"));
    }
}
