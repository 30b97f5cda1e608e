package com.wellerix.jdbc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParseQueryUtilsTest
{
    @Test
    public void splitsOnTopLevelSemicolons() throws ParsingException
    {
        // Semicolons inside quotes, backticks and comments do not split. Empty parts and a
        // trailing comment-only part are dropped, and each statement is trimmed.
        assertArrayEquals(new String[] { "SELECT ';' FROM `a;b`", "SELECT \"x\\\";\" -- c;", "SELECT 2 /* ; */" },
            ParseQueryUtils.splitQueries(" SELECT ';' FROM `a;b`;SELECT \"x\\\";\" -- c;\n;; SELECT 2 /* ; */; -- end"));
        // A doubled quote stays inside the string.
        assertArrayEquals(new String[] { "SELECT 'it''s'" }, ParseQueryUtils.splitQueries("SELECT 'it''s';"));
        // Each input leaves a string, identifier or comment unclosed. The last one's closing quote
        // is escaped.
        for (String bad : new String[] { "SELECT 'a", "SELECT `a", "SELECT 1 /* x", "SELECT \"a\\\"" })
        {
            try
            {
                ParseQueryUtils.splitQueries(bad);
                fail(bad);
            }
            catch (ParsingException expected)
            {
            }
        }
    }
}
