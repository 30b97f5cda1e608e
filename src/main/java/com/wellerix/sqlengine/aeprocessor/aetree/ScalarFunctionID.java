package com.wellerix.sqlengine.aeprocessor.aetree;

import static com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType.ANY;
import static com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType.DATE;
import static com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType.INTEGER;
import static com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType.INTERVAL_KEYWORD;
import static com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType.NUMERIC;
import static com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType.STRING;
import static com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType.TIME;
import static com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType.TIMESTAMP;
import static com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType.TYPE_NAME;

import com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in scalar functions, one constant per signature. A trailing digit in a constant's
 * name is its arity where the SQL name has several (LOCATE2/LOCATE3, RAND0/RAND1, ...).
 * Functions with other names are CUSTOM.
 */
public enum ScalarFunctionID
{
    /**
     * find never matches CUSTOM by name. It is only the fallback.
     */
    CUSTOM(""),
    ASCII(STRING), CHAR(INTEGER), CONCAT(STRING, STRING), INSERT(STRING, INTEGER, INTEGER, STRING),
    LCASE(STRING), LEFT(STRING, INTEGER), LENGTH(STRING), LOCATE2("LOCATE", STRING, STRING),
    LOCATE3("LOCATE", STRING, STRING, INTEGER), LTRIM(STRING), REPEAT(STRING, INTEGER),
    REPLACE(STRING, STRING, STRING), RIGHT(STRING, INTEGER), RTRIM(STRING), SOUNDEX(STRING),
    SPACE(INTEGER), SUBSTRING2("SUBSTRING", STRING, INTEGER),
    SUBSTRING3("SUBSTRING", STRING, INTEGER, INTEGER), UCASE(STRING),
    /**
     * Constants with no argument types have arity 0, so find("NOW", 0) matches NOW.
     */
    CURDATE, CURTIME, CURRENT_DATE, CURRENT_TIME, CURRENT_TIME1("CURRENT_TIME", INTEGER),
    CURRENT_TIMESTAMP, CURRENT_TIMESTAMP1("CURRENT_TIMESTAMP", INTEGER), DAYNAME(DATE),
    DAYOFWEEK(DATE), DAYOFMONTH(DATE), DAYOFYEAR(DATE), HOUR(TIME), MINUTE(TIME), MONTH(DATE),
    MONTHNAME(DATE), NOW, QUARTER(DATE), SECOND(TIME),
    TIMESTAMPADD(INTERVAL_KEYWORD, INTEGER, TIMESTAMP),
    TIMESTAMPDIFF(INTERVAL_KEYWORD, TIMESTAMP, TIMESTAMP), WEEK(DATE), WEEK_ISO(DATE), YEAR(DATE),
    ABS(NUMERIC), ACOS(NUMERIC), ASIN(NUMERIC), ATAN(NUMERIC), ATAN2(NUMERIC, NUMERIC),
    CEILING(NUMERIC), COS(NUMERIC), COT(NUMERIC), DEGREES(NUMERIC), EXP(NUMERIC), FLOOR(NUMERIC),
    LOG(NUMERIC), LOG10(NUMERIC), MOD(NUMERIC, NUMERIC), PI, POWER(NUMERIC, NUMERIC),
    RADIANS(NUMERIC), RAND0("RAND"), RAND1("RAND", INTEGER), ROUND(NUMERIC, INTEGER), SIGN(NUMERIC),
    SIN(NUMERIC), SQRT(NUMERIC), TAN(NUMERIC), TRUNCATE(NUMERIC, INTEGER),
    /**
     * CONVERT and CAST take a type name, not a value, as the second argument.
     */
    DATABASE, IFNULL(ANY, ANY), NULL, USER, CONVERT(ANY, TYPE_NAME), CAST(ANY, TYPE_NAME),
    /**
     * LOWER and UPPER are separate from LCASE and UCASE, so find returns each under its own name.
     */
    LOWER(STRING), UPPER(STRING);

    private final String m_name;

    private final List<ScalarFunctionArgType> m_arguments;

    private ScalarFunctionID(ScalarFunctionArgType... in_arguments)
    {
        // A null name means the SQL name is the constant's own name. Arity-suffixed constants pass
        // the SQL name instead.
        this(null, in_arguments);
    }

    private ScalarFunctionID(String in_name, ScalarFunctionArgType... in_arguments)
    {
        m_name = (null == in_name) ? name() : in_name;
        // A fixed-size list over the argument array. Its size is the arity find compares against.
        m_arguments = Arrays.asList(in_arguments);
    }

    /**
     * @return The SQL name of the function, e.g. "LOCATE" for LOCATE2.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @return The expected argument categories; the size is the arity.
     */
    public List<ScalarFunctionArgType> getArguments()
    {
        return m_arguments;
    }

    /**
     * Finds the function for a SQL name and argument count.
     *
     * @param in_name The function name, any case.
     * @param in_numArgs The number of arguments.
     * @return The matching constant: the one with that name and arity, else the only one with
     * that name (the handler reports a wrong count), else CUSTOM.
     */
    public static ScalarFunctionID find(String in_name, int in_numArgs)
    {
        // Example: find("locate", 3) gives LOCATE3. find("locate", 5) gives LOCATE3, the last
        // LOCATE in declaration order. find("foo", 1) gives CUSTOM.
        ScalarFunctionID byName = CUSTOM;
        for (ScalarFunctionID id : values())
        {
            // Case-insensitive. A null name matches nothing, so find returns CUSTOM.
            if (CUSTOM != id && id.m_name.equalsIgnoreCase(in_name))
            {
                if (id.m_arguments.size() == in_numArgs)
                {
                    // An exact arity match returns at once, whatever comes later in the
                    // declaration order.
                    return id;
                }
                byName = id;
            }
        }
        return byName;
    }
}
