package com.wellerix.hivecommon.querytranslation;

import com.wellerix.hivecommon.api.DataTypeUtilities;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.support.exceptions.ErrorException;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Translates an escape scalar function ({fn ...}, CAST, CONVERT) into the server's dialect. The
 * arguments are translated by the visitor that owns this translator.
 */
public class ScalarFunctionTranslator
{
    /**
     * The dialect to translate into.
     */
    public enum SERVER_TYPE
    {
        HIVE,
        IMPALA
    }

    private final AEDefaultVisitor<String> m_visitor;

    private final boolean m_isHive;

    private AEValueExprList m_args;

    /**
     * @param visitor the visitor translating the arguments.
     * @param serverType the dialect.
     */
    public ScalarFunctionTranslator(AEDefaultVisitor<String> visitor, SERVER_TYPE serverType)
    {
        m_visitor = visitor;
        m_isHive = SERVER_TYPE.HIVE == serverType;
    }

    /**
     * @param fn the function node.
     * @return the dialect's expression for the function.
     * @throws ErrorException HIVE_TRANSLATION_ERR when the dialect cannot express the function,
     *         or an error from translating an argument.
     */
    public String translateScalarFunction(AEScalarFn fn) throws ErrorException
    {
        // m_args holds the arguments of the function being translated, and arg and call read it.
        m_args = fn.getArguments();
        switch (fn.getScalarFnID())
        {
            case ASCII:
            case CONCAT:
            case LTRIM:
            case RTRIM:
            case REPEAT:
            case REPLACE:
            case SPACE:
            case DAYOFMONTH:
            case HOUR:
            case MINUTE:
            case SECOND:
            case MONTH:
            case YEAR:
            case ABS:
            case ACOS:
            case ASIN:
            case ATAN:
            case COS:
            case DEGREES:
            case EXP:
            case FLOOR:
            case LOG10:
            case POWER:
            case RADIANS:
            case ROUND:
            case SIGN:
            case SIN:
            case SQRT:
            case TAN:
                // The ODBC name, lowercased, is the server's function name. Lowercasing in the
                // English locale keeps the result independent of the JVM's default locale.
                return call(fn.getScalarFnID().name().toLowerCase(Locale.ENGLISH));
            case CUSTOM:
                return call(fn.getScalarFnName());
            case CHAR:
                return call("chr");
            case INSERT:
                // The prefix before start, then the replacement, then the rest after the len
                // removed characters. For example, INSERT('abcdef', 2, 3, 'X') gives 'a' + 'X' +
                // 'ef' = 'aXef'. arg(0) and arg(1) appear twice in the text.
                return "concat(substr(" + arg(0) + ", 1, " + arg(1) + " - 1), " + arg(3)
                        + ", substr(" + arg(0) + ", " + arg(1) + " + " + arg(2) + "))";
            case LCASE:
            case LOWER:
                return call("lower");
            case UCASE:
            case UPPER:
                return call("upper");
            case LEFT:
                return "substr(" + arg(0) + ", 1, " + arg(1) + ")";
            case RIGHT:
                // Hive reverses the string, takes the first n characters and reverses them back.
                // For example, RIGHT('hello', 3) goes 'olleh', then 'oll', then 'llo'.
                return m_isHive ? "reverse(substr(reverse(" + arg(0) + "), 1, " + arg(1) + "))"
                        : call("strright");
            case LENGTH:
                // ODBC LENGTH leaves out trailing blanks.
                return "length(rtrim(" + arg(0) + "))";
            case LOCATE2:
            case LOCATE3:
                return call("locate");
            case SOUNDEX:
                return m_isHive ? call("soundex") : notSupported(fn);
            case SUBSTRING2:
            case SUBSTRING3:
                return call("substr");
            case CURDATE:
            case CURRENT_DATE:
                // trunc to 'DD' gives midnight of the current day.
                return m_isHive ? "current_date" : "trunc(now(), 'DD')";
            case CURTIME:
            case CURRENT_TIME:
            case CURRENT_TIME1:
                // The precision argument cannot be expressed and is ignored.
                return "from_unixtime(unix_timestamp(), 'HH:mm:ss')";
            case NOW:
            case CURRENT_TIMESTAMP:
            case CURRENT_TIMESTAMP1:
                return m_isHive ? "current_timestamp" : "now()";
            case DAYNAME:
                // The 'EEEE' pattern gives the full weekday name.
                return m_isHive ? "date_format(" + arg(0) + ", 'EEEE')" : call("dayname");
            case DAYOFWEEK:
                // The result runs from 1 for Sunday to 7 for Saturday. On Hive, pmod keeps it in
                // range for dates before 1900-01-07 too.
                return dayOfWeek(arg(0));
            case DAYOFYEAR:
                return dayOfYear(arg(0));
            case MONTHNAME:
                return m_isHive ? "date_format(" + arg(0) + ", 'MMMM')" : monthNameCase(arg(0));
            case QUARTER:
                // Months 1 to 3 give 1, and month 4 gives ceil(1.33) = 2. This only holds while
                // the division does not truncate to an integer.
                return "ceil(month(" + arg(0) + ") / 3)";
            case WEEK:
                // Weeks start on Sunday and week 1 holds January 1.
                String date = arg(0);
                // Adding the weekday of January 1 (1 = Sunday) makes weeks break on Sundays. With
                // January 1 on a Tuesday (3), January 1 gives floor((1+3-2)/7)+1 = 1, and Sunday
                // January 6 gives floor(7/7)+1 = 2.
                return "(floor((" + dayOfYear(date) + " + "
                        + dayOfWeek("trunc(" + date + ", 'YYYY')") + " - 2) / 7) + 1)";
            case WEEK_ISO:
                return call("weekofyear");
            case ATAN2:
                return m_isHive ? notSupported(fn) : call("atan2");
            case CEILING:
                return call("ceil");
            case COT:
                // COT is written as 1 / tan(x).
                return "(1 / tan(" + arg(0) + "))";
            case LOG:
                return call("ln");
            case MOD:
                return "(" + arg(0) + " % " + arg(1) + ")";
            case PI:
                return "pi()";
            case RAND0:
            case RAND1:
                return call("rand");
            case TRUNCATE:
                String value = arg(0);
                String scale = "power(10, " + arg(1) + ")";
                // This rounds toward zero at arg(1) decimals: floor for non-negative values and
                // ceil for negative ones. For example, TRUNCATE(-2.567, 2) gives ceil(-256.7) =
                // -256, then / 100 = -2.56.
                return "(CASE WHEN " + value + " >= 0 THEN floor(" + value + " * " + scale
                        + ") ELSE ceil(" + value + " * " + scale + ") END / " + scale + ")";
            case DATABASE:
                return "current_database()";
            case IFNULL:
                return call("coalesce");
            case NULL:
                return "NULL";
            case USER:
                return m_isHive ? "current_user()" : "user()";
            case CONVERT:
            case CAST:
                return "CAST(" + arg(0) + " AS " + targetType(fn) + ")";
            default:
                // TIMESTAMPADD and TIMESTAMPDIFF take an interval keyword the tree does not carry.
                return notSupported(fn);
        }
    }

    /**
     * @return the translated argument i.
     */
    private String arg(int i) throws ErrorException
    {
        // Each call translates the argument again, so an argument used twice appears twice in the
        // query text.
        return m_args.getChild(i).acceptVisitor(m_visitor);
    }

    /**
     * @return name(arg0, arg1, ...) over all arguments.
     */
    private String call(String name) throws ErrorException
    {
        StringBuilder builder = new StringBuilder(name).append('(');
        for (int i = 0; i < m_args.getNumChildren(); i++)
        {
            builder.append((0 == i) ? "" : ", ").append(arg(i));
        }
        return builder.append(')').toString();
    }

    /**
     * @return the day of the week, 1 for Sunday to 7 for Saturday.
     */
    private String dayOfWeek(String date)
    {
        // 1900-01-07 was a Sunday.
        return m_isHive ? "(pmod(datediff(" + date + ", '1900-01-07'), 7) + 1)"
                : "dayofweek(" + date + ")";
    }

    /**
     * @return the day of the year, from 1.
     */
    private String dayOfYear(String date)
    {
        // The 'D' pattern gives the day of the year as text. The int cast lets the WEEK arithmetic
        // add numbers.
        return m_isHive ? "cast(date_format(" + date + ", 'D') as int)"
                : "dayofyear(" + date + ")";
    }

    /**
     * @return a CASE giving the English name of the month.
     */
    private static String monthNameCase(String date)
    {
        StringBuilder builder = new StringBuilder("CASE month(").append(date).append(')');
        // English names keep the result independent of the JVM's locale. getMonths returns a
        // thirteenth, empty entry, which the loop of 12 skips. Index 0 is January.
        String[] months = new DateFormatSymbols(Locale.ENGLISH).getMonths();
        for (int i = 0; i < 12; i++)
        {
            builder.append(" WHEN ").append(i + 1).append(" THEN '").append(months[i]).append('\'');
        }
        return builder.append(" END").toString();
    }

    /**
     * @return the dialect's name of the CAST or CONVERT target type (the second argument).
     */
    private String targetType(AEScalarFn fn) throws ErrorException
    {
        // The target type must be a literal naming it. Any other expression cannot be translated.
        if (!(m_args.getChild(1) instanceof AELiteral))
        {
            return notSupported(fn);
        }
        String name = ((AELiteral)m_args.getChild(1)).getStringValue().trim();
        // The lookup uses the upper-case name, while the fallback below keeps the spelling as
        // written.
        String upper = name.toUpperCase(Locale.ENGLISH);
        String type = DataTypeUtilities.mapSqlTypeNameToHiveTypeName(upper);
        if (null == type && upper.startsWith("SQL_"))
        {
            // ODBC names the shared map does not hold.
            if (upper.contains("CHAR"))
            {
                // This covers every ODBC name containing CHAR, narrow or wide, fixed or variable.
                type = "STRING";
            }
            else if ("SQL_NUMERIC".equals(upper))
            {
                type = "DECIMAL";
            }
            else if ("SQL_BIT".equals(upper))
            {
                type = "BOOLEAN";
            }
            else
            {
                return notSupported(fn);
            }
        }
        else if (null == type)
        {
            // A server type name given to CAST is used as written.
            type = name;
        }
        // This check applies whether the type came from the shared map, from the SQL_ names or
        // from the text as written.
        if (!m_isHive)
        {
            // The server has no DATE or binary types.
            if ("DATE".equalsIgnoreCase(type))
            {
                type = "TIMESTAMP";
            }
            else if (type.toUpperCase(Locale.ENGLISH).endsWith("BINARY"))
            {
                return notSupported(fn);
            }
        }
        return type;
    }

    /**
     * @throws ErrorException always: HIVE_TRANSLATION_ERR for the function.
     */
    private static String notSupported(AEScalarFn fn) throws ErrorException
    {
        // HYC00 is the SQLSTATE for an optional feature that is not implemented.
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                new String[] { "HYC00", "Driver not capable",
                        "Scalar function not supported: " + fn.getScalarFnName() });
    }
}
