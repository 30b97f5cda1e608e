package com.wellerix.sqlengine.parser;

import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.sqlengine.exceptions.SQLEngineExceptionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Splits SQL text into tokens; skips white space and comments.
 */
final class PTLexer
{
    /** Kinds of token. */
    enum Kind
    {
        /** Regular identifier or keyword. */
        WORD,
        /** Back-tick or double-quoted identifier. */
        QUOTED,
        /** Character string literal. */
        STRING,
        /** Unsigned integer. */
        INTEGER,
        /** Number with a decimal point. */
        DECIMAL,
        /** Number with an exponent. */
        APPROX,
        /** The "?" marker. */
        PARAM,
        /** Punctuation or operator. */
        SYMBOL,
        /** End of the text. */
        END
    }

    /** One token. */
    static final class Token
    {
        /** Kind of token. */
        final Kind m_kind;
        /** Decoded value: identifier or string without quotes, number or symbol text. */
        final String m_value;
        /** Upper-cased value of a WORD, otherwise null. */
        final String m_upper;
        /** 0-based offset in the text. */
        final int m_pos;

        Token(Kind in_kind, String in_value, int in_pos)
        {
            m_kind = in_kind;
            m_value = in_value;
            // Only WORD tokens get an upper-cased form. The parser's keyword tests compare
            // m_upper, so quoted identifiers and strings never match a keyword.
            m_upper = (Kind.WORD == in_kind) ? in_value.toUpperCase(Locale.ENGLISH) : null;
            m_pos = in_pos;
        }
    }

    /**
     * These are checked before the one-character symbols, so "<=" is one token rather than "<"
     * followed by "=".
     */
    private static final List<String> TWO_CHAR_SYMBOLS = Arrays.asList("<=", ">=", "<>", "!=", "||");

    private static final String ONE_CHAR_SYMBOLS = "(),.*+-/=<>{};";

    /**
     * @param in_sql The SQL text.
     * @return The tokens, ending with an END token.
     * @throws ParsingException On an unterminated quote or comment, or a character SQL does not use.
     */
    static List<Token> tokenize(String in_sql) throws ParsingException
    {
        List<Token> tokens = new ArrayList<Token>();
        int len = in_sql.length();
        int i = 0;
        while (true)
        {
            while (i < len && Character.isWhitespace(in_sql.charAt(i)))
            {
                i++;
            }
            if (i >= len)
            {
                // The END token sits at the text length and is always last; the parser's lookahead
                // stops on it.
                tokens.add(new Token(Kind.END, "", len));
                return tokens;
            }
            char c = in_sql.charAt(i);
            int start = i;
            // Comments are tested before the "-" and "/" symbols, so "a--b" lexes as "a" followed
            // by a comment.
            if (in_sql.startsWith("--", i))
            {
                int eol = in_sql.indexOf('\n', i);
                // A line comment stops before the newline, which the whitespace loop then skips.
                // Without a newline it runs to the end of the text.
                i = (eol < 0) ? len : eol;
            }
            else if (in_sql.startsWith("/*", i))
            {
                int end = in_sql.indexOf("*/", i + 2);
                if (end < 0)
                {
                    // Error positions are 1-based: a comment opening at offset 0 reports position
                    // 1.
                    throw SQLEngineExceptionFactory.syntaxErrorException(start + 1, in_sql.substring(start));
                }
                i = end + 2;
            }
            else if (Character.isLetter(c) || '_' == c)
            {
                while (i < len && (Character.isLetterOrDigit(in_sql.charAt(i)) || '_' == in_sql.charAt(i)))
                {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, in_sql.substring(start, i), start));
            }
            else if (Character.isDigit(c) || ('.' == c && i + 1 < len && Character.isDigit(in_sql.charAt(i + 1))))
            {
                // A number may start with "." when a digit follows, e.g. ".5" becomes DECIMAL
                // ".5"; a lone "." stays a symbol.
                i = scanNumber(in_sql, i, tokens);
            }
            else if ('\'' == c || '"' == c || '`' == c)
            {
                StringBuilder value = new StringBuilder();
                i = scanQuoted(in_sql, i, value);
                // An empty quoted identifier ("" or ``) is an error, while the empty string
                // literal '' is allowed.
                if ('\'' != c && 0 == value.length())
                {
                    throw SQLEngineExceptionFactory.syntaxErrorException(start + 1, in_sql.substring(start, i));
                }
                tokens.add(new Token(('\'' == c) ? Kind.STRING : Kind.QUOTED, value.toString(), start));
            }
            else if ('?' == c)
            {
                tokens.add(new Token(Kind.PARAM, "?", start));
                i++;
            }
            else if (i + 1 < len && TWO_CHAR_SYMBOLS.contains(in_sql.substring(i, i + 2)))
            {
                tokens.add(new Token(Kind.SYMBOL, in_sql.substring(i, i + 2), start));
                i += 2;
            }
            else if (ONE_CHAR_SYMBOLS.indexOf(c) >= 0)
            {
                tokens.add(new Token(Kind.SYMBOL, String.valueOf(c), start));
                i++;
            }
            else
            {
                throw SQLEngineExceptionFactory.syntaxErrorException(start + 1, String.valueOf(c));
            }
        }
    }

    /**
     * Scans digits [. digits] [E [sign] digits].
     */
    private static int scanNumber(String in_sql, int in_start, List<Token> out_tokens)
        throws ParsingException
    {
        int len = in_sql.length();
        int i = skipDigits(in_sql, in_start);
        Kind kind = Kind.INTEGER;
        if (i < len && '.' == in_sql.charAt(i))
        {
            kind = Kind.DECIMAL;
            i = skipDigits(in_sql, i + 1);
        }
        if (i < len && ('e' == in_sql.charAt(i) || 'E' == in_sql.charAt(i)))
        {
            int exp = i + 1;
            if (exp < len && ('+' == in_sql.charAt(exp) || '-' == in_sql.charAt(exp)))
            {
                exp++;
            }
            int end = skipDigits(in_sql, exp);
            // An exponent needs at least one digit: "1e" and "1e+" throw, while "1.e5" is APPROX.
            if (end == exp)
            {
                throw SQLEngineExceptionFactory.syntaxErrorException(in_start + 1, in_sql.substring(in_start, end));
            }
            kind = Kind.APPROX;
            i = end;
        }
        // The token keeps the number as written, e.g. "1.50" stays "1.50".
        out_tokens.add(new Token(kind, in_sql.substring(in_start, i), in_start));
        return i;
    }

    private static int skipDigits(String in_sql, int in_pos)
    {
        int i = in_pos;
        while (i < in_sql.length() && Character.isDigit(in_sql.charAt(i)))
        {
            i++;
        }
        return i;
    }

    /**
     * Scans a quoted token whose quote is doubled inside it.
     *
     * @return The offset after the closing quote.
     */
    private static int scanQuoted(String in_sql, int in_start, StringBuilder out_value)
        throws ParsingException
    {
        char quote = in_sql.charAt(in_start);
        int i = in_start + 1;
        while (i < in_sql.length())
        {
            char c = in_sql.charAt(i++);
            if (c != quote)
            {
                out_value.append(c);
            }
            else if (i < in_sql.length() && in_sql.charAt(i) == quote)
            {
                // A doubled quote inside stands for one quote: 'it''s' yields it's.
                out_value.append(quote);
                i++;
            }
            else
            {
                return i;
            }
        }
        // Reached only when the closing quote is missing.
        throw SQLEngineExceptionFactory.syntaxErrorException(in_start + 1, in_sql.substring(in_start));
    }
}
