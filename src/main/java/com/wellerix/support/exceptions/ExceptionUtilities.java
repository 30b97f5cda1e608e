package com.wellerix.support.exceptions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for exceptions and their message texts. The formatting helpers never throw.
 */
public final class ExceptionUtilities
{
    /** A placeholder {n} or {n,type[,style]}. */
    private static final Pattern s_placeholder = Pattern.compile("\\{(\\d+)(,[^{}]*)?\\}");

    /**
     * @return the dotted package name of the class ("" for the default package).
     */
    public static String getPackageName(Class<?> c)
    {
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        return (0 > dot) ? "" : name.substring(0, dot);
    }

    /**
     * Formats a MessageFormat pattern with string parameters. Format types and styles of the
     * placeholders are ignored (the parameters are strings), a placeholder without a parameter stays
     * as written, and parameters no placeholder refers to are appended (see {@link #appendParams}).
     * A pattern MessageFormat rejects is treated as plain text.
     */
    public static String formatMessage(String pattern, String... params)
    {
        String[] args = (null == params) ? new String[0] : params;
        try
        {
            // A null pattern throws here and falls to the catch below, giving just the parameters.
            Matcher m = s_placeholder.matcher(pattern);
            StringBuffer plain = new StringBuffer();
            BitSet used = new BitSet();
            while (m.find())
            {
                // Digits too long for an int throw NumberFormatException. The catch below then
                // treats the pattern as plain text.
                int index = Integer.parseInt(m.group(1));
                // Records which indexes the pattern uses. Parameters at the other indexes are
                // appended after formatting.
                used.set(index);
                // Each placeholder is reduced to bare {n}, e.g. "{0,number,#}" becomes "{0}", so a
                // string parameter never meets a number format. The replacement holds only braces
                // and digits, so appendReplacement finds no $ or \ to interpret.
                m.appendReplacement(plain, "{" + index + "}");
            }
            m.appendTail(plain);
            // MessageFormat leaves a {n} that has no argument as written, and turns '' into a
            // single quote.
            String text = new MessageFormat(plain.toString()).format(args);
            List<String> extra = new ArrayList<String>();
            for (int i = 0; i < args.length; ++i)
            {
                if (!used.get(i))
                {
                    extra.add(args[i]);
                }
            }
            return appendParams(text, extra.toArray(new String[extra.size()]));
        }
        catch (RuntimeException e)
        {
            // Any rejected pattern comes back unformatted, with every parameter appended.
            return appendParams(pattern, args);
        }
    }

    /**
     * Appends parameters to a text: ", "-separated, after a space when the text ends with
     * punctuation, after ": " otherwise, and alone when the text is empty.
     */
    public static String appendParams(String text, String... params)
    {
        String base = (null == text) ? "" : text;
        if (null == params || 0 == params.length)
        {
            return base;
        }
        StringBuilder out = new StringBuilder(base);
        if (0 < base.length())
        {
            // E.g. "Done." with ["a", "b"] gives "Done. a, b", and "Key" with ["a"] gives "Key:
            // a".
            out.append(".:!?".indexOf(base.charAt(base.length() - 1)) >= 0 ? " " : ": ");
        }
        for (int i = 0; i < params.length; ++i)
        {
            out.append(0 == i ? "" : ", ").append(params[i]);
        }
        return out.toString();
    }
}
