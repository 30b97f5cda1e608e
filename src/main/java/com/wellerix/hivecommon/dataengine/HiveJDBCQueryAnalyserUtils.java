package com.wellerix.hivecommon.dataengine;

/**
 * Light-weight inspection of native query text: the leading keyword, the statement after a WITH
 * clause, and the schema of a USE statement.
 */
public final class HiveJDBCQueryAnalyserUtils
{
    /**
     * Returns the leading keyword of the query, upper-cased, with DESC given as DESCRIBE.
     *
     * @param query the query text; may be null.
     * @return the keyword, or an empty string when there is none.
     */
    public static String queryAnalysis(String query)
    {
        if (null == query)
        {
            return "";
        }
        // Leading '(' and whitespace are skipped, so "  (select 1)" gives "SELECT".
        int start = 0;
        while (start < query.length()
                && ('(' == query.charAt(start) || Character.isWhitespace(query.charAt(start))))
        {
            start++;
        }
        int end = start;
        // Only letters count. "desc t" gives "DESCRIBE", while "-- note" gives an empty string
        // because '-' is no letter.
        while (end < query.length() && Character.isLetter(query.charAt(end)))
        {
            end++;
        }
        String keyword = query.substring(start, end).toUpperCase();
        return "DESC".equals(keyword) ? "DESCRIBE" : keyword;
    }

    /**
     * Removes a leading {@code WITH name [(columns)] AS (...)[, ...]} list.
     *
     * @param query the query text.
     * @return the statement after the WITH list, trimmed and upper-cased; the query unchanged if
     *         it does not start with a well-formed WITH list.
     */
    public static String removeWithExpression(String query)
    {
        // Positions refer to the trimmed text. Every failure returns the query as passed,
        // untrimmed and not upper-cased.
        String text = query.trim();
        int pos = skipKeyword(text, 0, "WITH");
        if (0 > pos)
        {
            return query;
        }
        while (true)
        {
            // Each pass handles one "name [(columns)] AS (body)" entry.
            pos = skipName(text, skipSpace(text, pos));
            if (0 > pos)
            {
                return query;
            }
            pos = skipSpace(text, pos);
            if (pos < text.length() && '(' == text.charAt(pos))
            {
                pos = skipParenthesised(text, pos);
                if (0 > pos)
                {
                    return query;
                }
            }
            pos = skipKeyword(text, skipSpace(text, pos), "AS");
            if (0 > pos)
            {
                return query;
            }
            pos = skipSpace(text, pos);
            if (pos >= text.length() || '(' != text.charAt(pos))
            {
                return query;
            }
            // skipSpace passes -1 through unchanged, so an unclosed body is caught below.
            pos = skipSpace(text, skipParenthesised(text, pos));
            if (0 > pos)
            {
                return query;
            }
            // A comma starts another entry. "WITH a AS (SELECT 1), b AS (SELECT 2) select * from
            // b" gives "SELECT * FROM B".
            if (pos < text.length() && ',' == text.charAt(pos))
            {
                pos++;
                continue;
            }
            // The result is empty when nothing follows the WITH list.
            return text.substring(pos).trim().toUpperCase();
        }
    }

    /**
     * Returns the schema named by a USE statement.
     *
     * @param query the USE statement.
     * @return the schema without quotes, backticks or a trailing semicolon, or null.
     */
    public static String analyzeUseStatement(String query)
    {
        if (null == query)
        {
            return null;
        }
        String text = query.trim();
        int pos = skipKeyword(text, 0, "USE");
        if (0 > pos)
        {
            return null;
        }
        String schema = text.substring(pos).trim();
        // Repeated semicolons are all removed: "USE `sales`;;" gives "sales".
        while (schema.endsWith(";"))
        {
            schema = schema.substring(0, schema.length() - 1).trim();
        }
        // Quotes and backticks are removed anywhere in the name, not only at its ends.
        schema = schema.replace("`", "").replace("\"", "").replace("'", "").trim();
        return schema.isEmpty() ? null : schema;
    }

    /**
     * @return the index after the keyword at pos when a non-word character or the end follows,
     *         else -1.
     */
    private static int skipKeyword(String text, int pos, String keyword)
    {
        int end = pos + keyword.length();
        // Matching ignores case. "WITHIN" is rejected because a word character follows "WITH".
        if (0 > pos || end > text.length() || !text.regionMatches(true, pos, keyword, 0,
                keyword.length()))
        {
            return -1;
        }
        return (end == text.length() || !isWordChar(text.charAt(end))) ? end : -1;
    }

    private static int skipSpace(String text, int pos)
    {
        // A negative position is returned unchanged so that -1 passes through.
        while (0 <= pos && pos < text.length() && Character.isWhitespace(text.charAt(pos)))
        {
            pos++;
        }
        return pos;
    }

    /**
     * @return the index after a plain or quoted name at pos, or -1 when there is none.
     */
    private static int skipName(String text, int pos)
    {
        if (pos >= text.length())
        {
            return -1;
        }
        char c = text.charAt(pos);
        if ('`' == c || '"' == c)
        {
            // A quoted name ends at the next matching quote; doubled quotes are not treated as
            // escapes.
            int close = text.indexOf(c, pos + 1);
            return (0 > close) ? -1 : close + 1;
        }
        int end = pos;
        while (end < text.length() && isWordChar(text.charAt(end)))
        {
            end++;
        }
        return (end == pos) ? -1 : end;
    }

    /**
     * @return the index after the parenthesis that closes the one at pos, skipping quoted text,
     *         or -1 when it is not closed.
     */
    private static int skipParenthesised(String text, int pos)
    {
        if (0 > pos)
        {
            return -1;
        }
        int depth = 0;
        for (int i = pos; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Quoted text is skipped so that parentheses inside literals are not counted. An
            // unclosed quote gives -1.
            if ('\'' == c || '"' == c || '`' == c)
            {
                i = text.indexOf(c, i + 1);
                if (0 > i)
                {
                    return -1;
                }
            }
            else if ('(' == c)
            {
                depth++;
            }
            else if (')' == c && 0 == --depth)
            {
                return i + 1;
            }
        }
        return -1;
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c) || '_' == c;
    }
}
