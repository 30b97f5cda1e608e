// Stand-in for an Impala server, used for tests and tries; not part of the driver.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SQL side of the stand-in: statement clean-up, the rewrites that let H2 run Impala SQL,
 * names, patterns and the version-dependent Impala type names.
 */
final class StandInSql
{
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    private static final Pattern s_lead = Pattern.compile("^(?:\\s+|--[^\\n]*(?:\\n|$)|/\\*.*?\\*/)*", Pattern.DOTALL);

    private static final Pattern s_trail = Pattern.compile("[\\s;]+$");

    private static final Pattern s_create = Pattern.compile("CREATE\\b", FLAGS);

    private static final Pattern s_char0 = Pattern.compile("\\s*\\(\\s*0\\s*\\)");

    private static final Pattern s_result = Pattern.compile(
            "\\(|(?:SELECT|WITH|VALUES|SHOW|DESCRIBE|DESC|EXPLAIN|COMPUTE|TABLE|CALL)\\b", FLAGS);

    static final Pattern USE = Pattern.compile("USE\\s+(.+)", FLAGS);

    static final Pattern SET_KV = Pattern.compile("SET\\s+([^=]+?)\\s*=\\s*(.*)", FLAGS);

    static final Pattern SET_LIST = Pattern.compile("SET(?:\\s+(?:ALL|-v|[^=\\s]+))?", FLAGS);

    static final Pattern SHOW_DBS = Pattern.compile("SHOW\\s+(?:DATABASES|SCHEMAS)(?:\\s+LIKE\\s+'(.*)')?", FLAGS);

    static final Pattern SHOW_TABLES =
            Pattern.compile("SHOW\\s+TABLES(?:\\s+(?:IN|FROM)\\s+(.+?))?(?:\\s+LIKE\\s+'(.*)')?", FLAGS);

    static final Pattern DESCRIBE = Pattern.compile("DESC(?:RIBE)?\\s+(.+)", FLAGS);

    static final Pattern EXPLAIN = Pattern.compile("EXPLAIN\\s+(.+)", FLAGS);

    static final Pattern COMPUTE = Pattern.compile("COMPUTE\\s+(?:INCREMENTAL\\s+)?STATS\\s+(\\S+).*", FLAGS);

    static final Pattern NO_OP = Pattern.compile("(?:INVALIDATE\\s+METADATA|REFRESH)\\b.*", FLAGS);

    static final Pattern DATABASE = Pattern.compile("(CREATE|DROP)\\s+DATABASE\\b", FLAGS);

    private final int m_major;

    private final int m_minor;

    /** @param in_version the reported server version, e.g. 2.7.0 (non-numeric: treated as 2.7). */
    StandInSql(String in_version)
    {
        Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(in_version);
        boolean found = m.find();
        m_major = found ? Integer.parseInt(m.group(1)) : 2;
        m_minor = found ? Integer.parseInt(m.group(2)) : 7;
    }

    /** True when the reported version is at least major.minor. */
    boolean atLeast(int in_major, int in_minor)
    {
        return m_major > in_major || (m_major == in_major && m_minor >= in_minor);
    }

    /** Drops leading comments and white space and trailing white space and semicolons. */
    static String clean(String in_sql)
    {
        return s_trail.matcher(s_lead.matcher(in_sql).replaceFirst("")).replaceFirst("");
    }

    /** Whether the (cleaned) statement produces a result set. */
    static boolean hasResultSet(String in_sql)
    {
        return s_result.matcher(in_sql).lookingAt() || SET_LIST.matcher(in_sql).matches();
    }

    /**
     * Rewrites what H2 rejects: Impala string literals (backslash escapes, double quotes) become
     * standard literals, STRING becomes VARCHAR, CHAR(0) becomes VARCHAR(1), and the storage tails
     * of CREATE statements (ROW FORMAT, STORED AS, LOCATION, TBLPROPERTIES) are dropped.
     */
    static String rewrite(String in_sql)
    {
        StringBuilder out = new StringBuilder(in_sql.length());
        boolean create = s_create.matcher(in_sql).lookingAt();
        boolean skip = false;
        String prev = "";
        int depth = 0;
        int n = in_sql.length();
        for (int i = 0; i < n;)
        {
            char c = in_sql.charAt(i);
            int j = i + 1;
            String text;
            if ('\'' == c || '"' == c)
            {
                StringBuilder lit = new StringBuilder();
                for (; j < n; j++)
                {
                    char d = in_sql.charAt(j);
                    if ('\\' == d && j + 1 < n)
                    {
                        lit.append(unescape(in_sql.charAt(++j)));
                    }
                    else if (d != c)
                    {
                        lit.append(d);
                    }
                    else if (j + 1 < n && in_sql.charAt(j + 1) == c)
                    {
                        lit.append(c);
                        j++;
                    }
                    else
                    {
                        break;
                    }
                }
                j = Math.min(j + 1, n);
                text = "'" + lit.toString().replace("'", "''") + "'";
            }
            else if ('`' == c)
            {
                for (; j < n && !('`' == in_sql.charAt(j) && (j + 1 >= n || '`' != in_sql.charAt(j + 1))); j++)
                {
                    j += '`' == in_sql.charAt(j) ? 1 : 0;
                }
                j = Math.min(j + 1, n);
                text = in_sql.substring(i, j);
            }
            else if (in_sql.startsWith("--", i) || in_sql.startsWith("/*", i))
            {
                int e = '-' == c ? in_sql.indexOf('\n', i) : in_sql.indexOf("*/", i + 2);
                j = e < 0 ? n : e + ('-' == c ? 0 : 2);
                text = in_sql.substring(i, j);
            }
            else if (Character.isLetterOrDigit(c) || '_' == c)
            {
                while (j < n && (Character.isLetterOrDigit(in_sql.charAt(j)) || "_$".indexOf(in_sql.charAt(j)) >= 0))
                {
                    j++;
                }
                text = in_sql.substring(i, j);
                String word = text.toUpperCase(Locale.ROOT);
                // The storage clauses of a CREATE statement are left out of the SQL handed on, so
                // a location, file format or table properties set here take no effect, unlike
                // Impala, which applies them. A following AS, but not the one after STORED, ends
                // the skipped run so that the query of a CREATE ... AS SELECT is kept.
                if (create && 0 == depth && word.matches("ROW|STORED|LOCATION|TBLPROPERTIES"))
                {
                    skip = true;
                }
                else if (skip && 0 == depth && "AS".equals(word) && !"STORED".equals(prev))
                {
                    skip = false;
                }
                prev = word;
                Matcher m = s_char0.matcher(in_sql).region(j, n);
                if ("STRING".equals(word))
                {
                    text = "VARCHAR";
                }
                else if ("CHAR".equals(word) && m.lookingAt())
                {
                    text = "VARCHAR(1)";
                    j = m.end();
                }
            }
            else
            {
                depth += '(' == c ? 1 : ')' == c ? -1 : 0;
                text = String.valueOf(c);
            }
            if (!skip)
            {
                out.append(text);
            }
            i = j;
        }
        return out.toString();
    }

    /** The text of a backslash escape inside an Impala string literal. */
    private static String unescape(char in_c)
    {
        switch (in_c)
        {
            case 'n': return "\n";
            case 't': return "\t";
            case 'r': return "\r";
            case 'b': return "\b";
            case '0': return "\0";
            case 'Z': return "\u001A";
            case '%': return "\\%";
            case '_': return "\\_";
            default: return String.valueOf(in_c);
        }
    }

    /** Splits a possibly backquoted, dotted name into its parts. */
    static List<String> names(String in_name)
    {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < in_name.length(); i++)
        {
            char c = in_name.charAt(i);
            if ('`' == c && quoted && i + 1 < in_name.length() && '`' == in_name.charAt(i + 1))
            {
                cur.append(c);
                i++;
            }
            else if ('`' == c)
            {
                quoted = !quoted;
            }
            else if ('.' == c && !quoted)
            {
                out.add(cur.toString().trim());
                cur.setLength(0);
            }
            else
            {
                cur.append(c);
            }
        }
        out.add(cur.toString().trim());
        return out;
    }

    /** Quotes an identifier with backquotes. */
    static String quote(String in_name)
    {
        return "`" + in_name.replace("`", "``") + "`";
    }

    /** A JDBC pattern (%, _, backslash escapes; null or empty = all) as a case-insensitive regex. */
    static Pattern jdbcPattern(String in_pattern)
    {
        if (null == in_pattern || in_pattern.isEmpty())
        {
            return Pattern.compile(".*", Pattern.DOTALL);
        }
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < in_pattern.length(); i++)
        {
            char c = in_pattern.charAt(i);
            if ('\\' == c && i + 1 < in_pattern.length())
            {
                c = in_pattern.charAt(++i);
                re.append(Pattern.quote(String.valueOf(c)));
            }
            else
            {
                re.append('%' == c ? ".*" : '_' == c ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), FLAGS);
    }

    /** An Impala SHOW ... LIKE pattern (* = any run, | = alternatives; null = all) as a regex. */
    static Pattern showPattern(String in_pattern)
    {
        if (null == in_pattern)
        {
            return Pattern.compile(".*", Pattern.DOTALL);
        }
        StringBuilder re = new StringBuilder();
        for (String alt : in_pattern.split("\\|", -1))
        {
            re.append(re.length() > 0 ? "|" : "").append("(?:");
            for (String part : alt.split("\\*", -1))
            {
                re.append(Pattern.quote(part)).append(".*");
            }
            re.setLength(re.length() - 2);
            re.append(')');
        }
        return Pattern.compile(re.toString(), FLAGS);
    }

    /**
     * The Impala name of a column type of H2's information_schema.columns, as the reported version
     * would show it in DESCRIBE.
     *
     * @param in_type data_type
     * @param in_len character_maximum_length, or null
     * @param in_prec numeric_precision, or null
     * @param in_scale numeric_scale, or null
     * @param in_elem the element data_type of an array, or null
     */
    String impalaType(String in_type, String in_len, String in_prec, String in_scale, String in_elem)
    {
        switch (in_type.toLowerCase(Locale.ROOT))
        {
            case "integer":
                return "int";
            case "bigint":
            case "smallint":
            case "tinyint":
            case "boolean":
                return in_type.toLowerCase(Locale.ROOT);
            case "real":
                return "float";
            case "double precision":
            case "decfloat":
                return "double";
            case "numeric":
            case "decimal":
                return atLeast(1, 4)
                        ? "decimal(" + Math.min(38, Integer.parseInt(in_prec)) + "," + in_scale + ")"
                        : "double";
            case "character varying":
                return atLeast(2, 0) && null != in_len && Long.parseLong(in_len) <= 65535 ? "varchar(" + in_len + ")"
                        : "string";
            case "character":
                return atLeast(2, 0) ? "char(" + in_len + ")" : "string";
            case "timestamp":
            case "timestamp with time zone":
            // A date column is always shown as timestamp here, whatever the reported version,
            // unlike Impala, which has its own DATE type from version 3.3 on.
            case "date":
                return "timestamp";
            case "binary":
            case "binary varying":
            case "binary large object":
                return "binary";
            case "array":
                return atLeast(2, 3) ? "array<" + impalaType(in_elem, null, "38", "0", null) + ">" : "string";
            default:
                return "string";
        }
    }
}
