package com.wellerix.jdbc.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Query text utilities: comment removal and splitting on top-level semicolons. Quoted text
 * ('...' and "..." with backslash escapes, `...` identifiers) and comments (-- to the end of the
 * line, and block comments) are recognised. A hint is a comment whose text starts, after blanks,
 * with '+'.
 */
public final class ParseQueryUtils
{
    /**
     * Kind codes kept in element 0 of each region array returned by scan.
     */
    private static final int CODE = 0;
    private static final int QUOTED = 1;
    private static final int LINE_COMMENT = 2;
    private static final int BLOCK_COMMENT = 3;

    /**
     * Removes the comments outside quoted text; a removed block comment between two non-blank
     * characters leaves a space. The result is trimmed.
     *
     * @param sql               the query.
     * @param keepCommentHints  true to keep hint comments.
     * @return the query without comments.
     */
    public static String parseCommentsOnSingleQuery(String sql, boolean keepCommentHints)
    {
        StringBuilder out = new StringBuilder();
        // The regions cover the whole text in order, so appending the kept ones rebuilds the
        // query. An unterminated quote or block comment runs to the end of the text and is handled
        // here like a terminated one.
        for (int[] region : scan(sql))
        {
            String text = sql.substring(region[1], region[2]);
            if (CODE == region[0] || QUOTED == region[0] || (keepCommentHints && isHint(text)))
            {
                out.append(text);
            }
            else if (BLOCK_COMMENT == region[0] && 0 < out.length() && region[2] < sql.length()
                && !Character.isWhitespace(out.charAt(out.length() - 1))
                && !Character.isWhitespace(sql.charAt(region[2])))
            {
                out.append(' ');
            }
        }
        return out.toString().trim();
    }

    /**
     * Splits the text on semicolons outside quoted text and comments. Each piece is trimmed; pieces
     * holding only blanks and comments are dropped.
     *
     * @param sql  the queries.
     * @return the queries, in order.
     * @throws ParsingException on an unterminated quote or block comment.
     */
    public static String[] splitQueries(String sql) throws ParsingException
    {
        List<String> queries = new ArrayList<String>();
        StringBuilder piece = new StringBuilder();
        boolean hasContent = false;
        for (int[] region : scan(sql))
        {
            // Only quoted text and block comments can be unterminated. A line comment always
            // counts as terminated, so "comment" here means a block comment.
            if (0 == region[3])
            {
                throw new ParsingException("Unterminated " + (QUOTED == region[0] ? "quoted text" : "comment")
                    + " at position " + region[1] + " of the query.");
            }
            // Quoted text and comments are copied whole, so a semicolon inside them never splits.
            // Only quoted text counts as content, which means a piece made of nothing but comments
            // is dropped.
            if (CODE != region[0])
            {
                piece.append(sql, region[1], region[2]);
                hasContent |= (QUOTED == region[0]);
                continue;
            }
            for (int i = region[1]; i < region[2]; ++i)
            {
                char c = sql.charAt(i);
                if (';' == c)
                {
                    if (hasContent)
                    {
                        queries.add(piece.toString().trim());
                    }
                    // The buffer is cleared even when the piece is dropped, so "-- x\n;"
                    // disappears along with its comment.
                    piece.setLength(0);
                    hasContent = false;
                }
                else
                {
                    piece.append(c);
                    hasContent |= !Character.isWhitespace(c);
                }
            }
        }
        // The last statement needs no closing semicolon.
        if (hasContent)
        {
            queries.add(piece.toString().trim());
        }
        return queries.toArray(new String[queries.size()]);
    }

    private static boolean isHint(String comment)
    {
        return comment.substring(2).trim().startsWith("+");
    }

    /**
     * @return the regions of the text, in order: {kind, start, end, 1 if terminated else 0}.
     */
    private static List<int[]> scan(String sql)
    {
        List<int[]> regions = new ArrayList<int[]>();
        int n = sql.length();
        int codeStart = 0;
        int i = 0;
        while (i < n)
        {
            char c = sql.charAt(i);
            // The '\0' sentinel keeps a '-' or '/' at the very end from starting a comment.
            char next = (i + 1 < n) ? sql.charAt(i + 1) : '\0';
            int kind;
            int end;
            boolean terminated = true;
            if ('\'' == c || '"' == c || '`' == c)
            {
                kind = QUOTED;
                end = i + 1;
                terminated = false;
                while (end < n && !terminated)
                {
                    char ch = sql.charAt(end);
                    // In '...' and "..." a backslash also skips the next character, so an escaped
                    // quote does not close the text. Backticks have no escapes.
                    end += ('\\' == ch && '`' != c) ? 2 : 1;
                    // ch is the character before the jump, so after a backslash it is '\\' and
                    // never ends the quote.
                    terminated = (ch == c);
                }
                // end can pass n by one when a backslash is the last character.
                end = Math.min(end, n);
            }
            else if ('-' == c && '-' == next)
            {
                kind = LINE_COMMENT;
                // The newline is left out of the comment and stays in the following code. Without
                // a newline the comment runs to the end and still counts as terminated.
                end = sql.indexOf('\n', i);
                end = (0 > end) ? n : end;
            }
            else if ('/' == c && '*' == next)
            {
                kind = BLOCK_COMMENT;
                end = sql.indexOf("*/", i + 2);
                terminated = (0 <= end);
                end = terminated ? end + 2 : n;
            }
            else
            {
                ++i;
                continue;
            }
            if (codeStart < i)
            {
                regions.add(new int[] { CODE, codeStart, i, 1 });
            }
            regions.add(new int[] { kind, i, end, terminated ? 1 : 0 });
            i = end;
            codeStart = end;
        }
        if (codeStart < n)
        {
            regions.add(new int[] { CODE, codeStart, n, 1 });
        }
        return regions;
    }
}
