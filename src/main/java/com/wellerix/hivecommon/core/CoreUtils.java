package com.wellerix.hivecommon.core;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.jdbc.utils.HiveCommonGSSCredentialMap;
import com.wellerix.sqlengine.dsiext.dataengine.DSIExtMetadataOnlyResultSet;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.ietf.jgss.GSSCredential;

/**
 * Utility class
 */
public class CoreUtils {
    //Connection URL parsing related variables
    private static final String HOST_DELIMITER = "//";
    private static final String PORT_DELIMITER = ":";
    private static final String PORT_END_DELIMITER = "/";
    private static final String KEY_VALUE_DELIMITER = ";";
    private static final String VALUE_DELIMITER = "=";

    // Query prepared statement related variables
    private static final char SQL_QUERY_PARAMETER_SIGN = '?';

    // DataType name tokens
    public static final String VARCHAR_DATATYPE_TOKEN = "VARCHAR";
    public static final String CHAR_DATATYPE_TOKEN = "CHAR";
    public static final String DECIMAL_DATATYPE_TOKEN = "DECIMAL";
    public static final String MAP_DATATYPE_TOKEN = "MAP";
    public static final String ARRAY_DATATYPE_TOKEN = "ARRAY";
    public static final String STRUCT_DATATYPE_TOKEN = "STRUCT";
    public static final String UNION_DATATYPE_TOKEN = "UNIONTYPE";
    public static final String UNION_DATATYPE_TOKEN_HS2 = "UNION"; // for HiveServer2
    public static final String BRACKET_TOKEN = "(";
    public static final String ANGULAR_BRACKET_TOKEN = "<";

    /**
     * The max length of a char type.
     */
    public static final int CHAR_MAX_LENGTH = 255;

    /*
     * Parse the parameter query string and return the query string with each
     * parameter marker replaced by its input parameter value
     */
    public static String buildParameterQuery(String queryString,
                                             ArrayList<ParameterInputValue> inputParameterValues) throws ErrorException {
        // Instead of concatenating two strings, a mapping is built for the positions of '?' in queryString and those
        // positions in queryString are replaced by actual input parameter values.
        int begin = 0;
        int end = queryString.length();
        // indexList records the position of '?' not in (1) string literal or (2) any SQL comment
        ArrayList<Integer> indexList = new ArrayList<Integer>();

        // The returned flag reports an unterminated literal, identifier or comment; positions
        // found before it are still recorded.
        boolean isFormatWrong = parseNativeQueryParameters(queryString,
                SQL_QUERY_PARAMETER_SIGN, begin, end, indexList);

        // A query with no markers is returned unchanged, even if its format flag is set and even
        // if parameter values were supplied.
        if (indexList.size() == 0) {
            return queryString;
        }

        if (isFormatWrong) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_BUILD_ERR_WRONG_QUERY_FORMAT.name(),
                    "Wrong parameter query format");
        }

        // Each marker consumes exactly one value in order, so a count mismatch would index past
        // the list or leave values unused.
        if (indexList.size() != inputParameterValues.size()) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_BUILD_ERR_NUM_OF_PARAMS_MUST_MATCH.name(),
                    "Number of parameters does not match");
        }

        int count = 0;
        StringBuilder stringBuilder = new StringBuilder();
        int queryLen = queryString.length();

        ArrayList<String> paramStringList = getParameterValues(inputParameterValues);

        // Walks by character index so the replacement text can differ in length from the single
        // marker it replaces; indexList.contains is a linear scan, so cost grows with markers
        // times query length.
        for (int i = 0; i < queryLen; i++) {
            // go through each caracter in the query string and check whether that caracter is a question symbol
            if (indexList.contains(i)) {
                // A null parameter value is appended by StringBuilder as the text null, for
                // example "where a = ?" becomes "where a = null".
                stringBuilder.append(paramStringList.get(count));
                count++;
            } else {
                stringBuilder.append(queryString.charAt(i));
            }
        }
        return stringBuilder.toString();
    }

    /*
     * Get parameter list for query execution, mainly designed for Prepared Statement.
     */
    public static ArrayList<String> getParameterValues(ArrayList<ParameterInputValue> inputParameterValues)
            throws ErrorException {
        return getParameterValues(inputParameterValues, false);
    }

    /*
     * Get parameter list for query execution, mainly designed for Prepared Statement.
     * If cast is true, string values are wrapped in a CAST.
     */
    public static ArrayList<String> getParameterValues(ArrayList<ParameterInputValue> inputParameterValues,
                                                       boolean cast) throws ErrorException {
        ArrayList<String> paramList = new ArrayList<String>();

        for (int i = 0; i < inputParameterValues.size(); i++) {
            // The key is left empty until a known failure sets it, so the wrapping exception below
            // carries a blank key for unexpected errors.
            String key = "";
            // Metadata is read outside the try, so a failure here propagates unwrapped.
            short dataType = inputParameterValues.get(i).getMetadata().getTypeMetadata().getType();

            try {
                DataWrapper dataWrapper = inputParameterValues.get(i).getData();
                if (null == dataWrapper) {
                    key = HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_DATA_TYPE_ERR_NULL_DATA_TYPE.name();
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key,
                            "Parameter data type is null");
                }

                switch (dataType) {
                    case Types.BOOLEAN: {
                        if (null == dataWrapper.getBoolean()) {
                            // Null values are kept in the list so positions still line up with the
                            // markers.
                            paramList.add(null);
                        } else {
                            paramList.add(dataWrapper.getBoolean().toString());
                        }
                        break;
                    }
                    case Types.VARCHAR: {
                        if (null == dataWrapper.getVarChar()) {
                            paramList.add(null);
                        } else {
                            paramList.add(createParamValueForStringType(dataWrapper.getVarChar(), cast));
                        }
                        break;
                    }
                    case Types.CHAR: {
                        if (null == dataWrapper.getChar()) {
                            paramList.add(null);
                        } else {
                            paramList.add(createParamValueForStringType(dataWrapper.getChar(), cast));
                        }
                        break;
                    }
                    case Types.TIMESTAMP: {
                        if (null == dataWrapper.getTimestamp()) {
                            paramList.add(null);
                        } else {
                            StringBuilder stringBuilder = new StringBuilder();
                            // Timestamps are quoted but not escaped, for example '2020-01-01
                            // 10:00:00.0'.
                            stringBuilder.append("'").append(dataWrapper.getTimestamp().toString()).append("'");
                            paramList.add(stringBuilder.toString());
                        }
                        break;
                    }
                    case Types.BINARY: {
                        if (null == dataWrapper.getBinary()) {
                            paramList.add(null);
                        } else {
                            paramList.add(createParamValueForStringType(
                                    new String(dataWrapper.getBinary(), StandardCharsets.UTF_8), false));
                        }
                        break;
                    }
                    case Types.DECIMAL: {
                        if (null == dataWrapper.getDecimal()) {
                            paramList.add(null);
                        } else {
                            paramList.add(dataWrapper.getDecimal().toString());
                        }
                        break;
                    }
                    case Types.TINYINT: {
                        if (null == dataWrapper.getTinyInt()) {
                            paramList.add(null);
                        } else {
                            paramList.add(dataWrapper.getTinyInt().toString());
                        }
                        break;
                    }
                    case Types.SMALLINT: {
                        if (null == dataWrapper.getSmallInt()) {
                            paramList.add(null);
                        } else {
                            paramList.add(dataWrapper.getSmallInt().toString());
                        }
                        break;
                    }
                    case Types.INTEGER: {
                        if (null == dataWrapper.getInteger()) {
                            paramList.add(null);
                        } else {
                            paramList.add(dataWrapper.getInteger().toString());
                        }
                        break;
                    }
                    case Types.BIGINT: {
                        if (null == dataWrapper.getBigInt()) {
                            paramList.add(null);
                        } else {
                            paramList.add(dataWrapper.getBigInt().toString());
                        }
                        break;
                    }
                    case Types.FLOAT: {
                        if (null == dataWrapper.getFloat()) {
                            paramList.add(null);
                        } else {
                            paramList.add(dataWrapper.getFloat().toString());
                        }
                        break;
                    }
                    case Types.REAL: {
                        if (null == dataWrapper.getReal()) {
                            paramList.add(null);
                        } else {
                            paramList.add(dataWrapper.getReal().toString());
                        }
                        break;
                    }
                    case Types.DOUBLE: {
                        if (null == dataWrapper.getDouble()) {
                            paramList.add(null);
                        } else {
                            paramList.add(dataWrapper.getDouble().toString());
                        }
                        break;
                    }
                    // Any other SQL type, including DATE and NUMERIC, is rejected.
                    default: {
                        key = HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_DATA_TYPE_ERR_NON_SUPPORT_DATA_TYPE.name();
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key,
                                "Data Type not supported");
                    }

                }
            } catch (Exception e) {
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key, e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        }

        return paramList;
    }

    /**
     * Is Column a complex type?
     */
    public static boolean isComplexType(IColumn column) {
        // The type name is uppercased only for comparison; the stored name is left as is.
        String typeName = column.getTypeMetadata().getTypeName();
        if (null == typeName) {
            return false;
        }

        // Prefix matches, so "MAP<STRING,INT>" and "ARRAY<INT>" count; UNIONTYPE is also covered
        // by the shorter UNION prefix.
        return typeName.toUpperCase().startsWith(MAP_DATATYPE_TOKEN) ||
                typeName.toUpperCase().startsWith(ARRAY_DATATYPE_TOKEN) ||
                typeName.toUpperCase().startsWith(STRUCT_DATATYPE_TOKEN) ||
                typeName.toUpperCase().startsWith(UNION_DATATYPE_TOKEN) ||
                typeName.toUpperCase().startsWith(UNION_DATATYPE_TOKEN_HS2);
    }

    /*
     * Change the column name to lower case
     */
    public static void modifyColumnNameToLowerCase(ExecutionResults results) throws ErrorException {
        try {
            Iterator<ExecutionResult> i = results.getResultItr();
            while (i.hasNext()) {
                // Only metadata-only result sets are touched; other results pass through
                // unchanged.
                Object metadata = i.next().getResult();
                if (metadata instanceof DSIExtMetadataOnlyResultSet) {
                    List<? extends IColumn> list = ((DSIExtMetadataOnlyResultSet) metadata).getSelectColumns();
                    for (IColumn column : list) {
                        // Only ColumnMetadata columns can be renamed
                        if (column instanceof ColumnMetadata) {
                            String originalColumnName = column.getName();
                            // Label and name are both set so either lookup sees the lower-case
                            // form.
                            String lowerCaseColumnName = originalColumnName.toLowerCase();
                            ((ColumnMetadata) column).setLabel(lowerCaseColumnName);
                            ((ColumnMetadata) column).setName(lowerCaseColumnName);
                        }
                    }
                }
            }
        } catch (ErrorException e) {
            // let it pass through
            throw e;
        } catch (Exception e) {
            ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(), "cannot initial the metadata");
            ex.initCause(e);
            throw ex;
        }
    }

    /*
     * Count how many question marks '?' are there in the query string
     * If the query is:
     *    select * from t
     * that is not a parameter query and the function will return 0
     * For other normal query strings, the function will return number greater than 0
     * If the query is wrong, say:
     *    select /* ? from t
     * the function will return -1
     */
    public static int parameterCounter(String queryString) {
        int begin = 0;
        int end = queryString.length();

        int count = 0;
        boolean wrongQueryFormat = false;

        ArrayList<Integer> indexList = new ArrayList<Integer>();

        wrongQueryFormat = parseNativeQueryParameters(queryString,
                SQL_QUERY_PARAMETER_SIGN, begin, end, indexList);

        if (indexList.size() == 0) {
            return 0;
        }

        if (wrongQueryFormat) {
            return -1;
        }

        // Counts the recorded positions; this equals indexList.size() since every index is below
        // end.
        for (int i = 0; i < end; i++) {
            // go through each caracter in the query string and count how many
            // question symbols
            if (indexList.contains(i)) {
                count++;
            }
        }

        return count;
    }

    /*
     * Parse the connection string and put the key and value in
     * java.util.properties
     * The subname is expected to be: //Host:Port/ConnSchema;
     * [prop=val;]* This call itself doesn't do any validation of the
     * connection string format
     * Both schema and NULL are legal schema names
     * if wrong connection string format is used, this call will return false
     * and the connection cannot be established after the failure of this call
     */
    public static boolean parseSubName(String subName, Properties properties) {
        // Must start with //
        if (null == subName || (0 == subName.length()) || !subName.startsWith(HOST_DELIMITER)) {
            // The check runs before trim, so leading whitespace makes the string invalid.
            return false;
        }

        String origSubName = subName.trim();
        String cleanSubName = origSubName.substring(HOST_DELIMITER.length());

        if (0 == cleanSubName.length()) {
            return false;
        }

        // Case-insensitive keys let "host" in the URL override "Host" from the properties.
        TreeMap<String, String> mapStrings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        // For example "//h:10000/db;AuthMech=3" splits into "h:10000/db" and "AuthMech=3".
        String[] keyValuePairs = cleanSubName.split(KEY_VALUE_DELIMITER);

        for (int i = 0; i < keyValuePairs.length; i++) {
            // If the first Key Value Pair has no '=' delimiter it is the host port section.
            if (i == 0 && !keyValuePairs[i].contains(VALUE_DELIMITER)) {

                final String keys[] = new String[]{"Host", "Port", "ConnSchema"};
                // Requires a ':' in the first section; "//h/db" has no port and is refused.
                String[] hostPort = keyValuePairs[0].split(PORT_DELIMITER);
                if (2 > hostPort.length) {
                    return false;
                }
                String[] portConnSchema = hostPort[1].split(PORT_END_DELIMITER);

                // "10000/db" gives port 10000 and schema db; with no '/' the schema is the string
                // "NULL".
                if (portConnSchema.length == 2) {
                    mapStrings.put(keys[0].trim(), hostPort[0]);
                    mapStrings.put(keys[1].trim(), portConnSchema[0]);
                    mapStrings.put(keys[2].trim(), portConnSchema[1]);
                } else {
                    mapStrings.put(keys[0].trim(), hostPort[0]);
                    mapStrings.put(keys[1].trim(), portConnSchema[0]);
                    mapStrings.put(keys[2].trim(), "NULL");
                }
            } else {
                String keyValueStr = keyValuePairs[i];
                // An empty pair from ";;" is refused like any other wrong format.
                if (keyValueStr.isEmpty()) {
                    return false;
                }
                // Strips one leading ':' from a pair.
                if (PORT_DELIMITER.charAt(0) == keyValueStr.charAt(0)) {
                    keyValueStr = keyValueStr.substring(1);
                }
                // Split on the first '=' only, so a value containing '=' stays whole; "a=" gives an
                // empty value.
                String[] keyValuePair = keyValueStr.split(VALUE_DELIMITER, 2);
                // technically should not happen as the Key Value Pair
                // always goes in a pair, but just in case ...
                if (2 > keyValuePair.length) {
                    // prop name but no prop value
                    mapStrings.put(keyValuePair[0].trim(), "");
                } else {
                    mapStrings.put(keyValuePair[0].trim(), keyValuePair[1]);
                }
            }
        }

        // A GSSCredential object cannot travel as a string property, so it is stored in a shared
        // map and only its returned id is kept.
        Object gssCredential = properties.get("userGSSCredential");
        if (null != gssCredential && gssCredential instanceof GSSCredential) {
            mapStrings.put("userGSSCredentialID", HiveCommonGSSCredentialMap.put((GSSCredential)gssCredential));
        }
        properties.remove("userGSSCredential");

        Enumeration<Object> originalProperties = properties.keys();
        while(originalProperties.hasMoreElements()) {
            // Assumes every property key is a String; other key types throw ClassCastException.
            String key = (String)originalProperties.nextElement();
            //give preference to parameters set within the connection string
            if(!mapStrings.containsKey(key)) {
                mapStrings.put(key.trim(), properties.getProperty(key));
            }
        }
        // The caller's Properties object is replaced in place with the merged map.
        properties.clear();
        properties.putAll(mapStrings);
        return true;
    }

    /**
     * Post the warning with the exception message localized to the default locale.
     *
     * @param sqle              the exception
     * @param warningListener   the warning listener to add the warning to
     * @param warningCode       the code of the warning
     * @param warningId         the id of the warning
     * @param warningType       the type of the warning
     */
    public static void postWarning(Exception sqle, IWarningListener warningListener, WarningCode warningCode, int warningId,
                                   String warningType) {
        // Loads the localized text into the ErrorException first so getMessage returns readable
        // text rather than a bare key.
        if (sqle instanceof ErrorException) {
            ((ErrorException) sqle).loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
        }
        warningListener.postWarning(new Warning(warningCode, warningId, warningType, new String[]{sqle.getMessage()}));
    }

    /**
     * Post the warning with the exception message localized to the default locale with an additional parameter added to
     * the message.
     *
     * @param sqle              the exception
     * @param warningListener   the warning listener to add the warning to
     * @param warningCode       the code of the warning
     * @param warningId         the id of the warning
     * @param warningType       the type of the warning
     * @param preMessage        text prepended to the exception message
     */
    public static void postWarning(Exception sqle, IWarningListener warningListener, WarningCode warningCode, int warningId,
                                   String warningType, String preMessage) {
        if (sqle instanceof ErrorException) {
            ((ErrorException) sqle).loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
        }
        // preMessage is joined directly, so it must carry its own separator.
        warningListener.postWarning(new Warning(warningCode, warningId, warningType, new String[]{preMessage + sqle.getMessage()}));
    }

    /*
     * Remove all complex type columns in the input result set columns
     */
    public static void removeComplexColumns(ExecutionResults results) throws ErrorException {
        try {
            Iterator<ExecutionResult> i = results.getResultItr();
            while (i.hasNext()) {
                Object metadata = i.next().getResult();
                if (metadata instanceof DSIExtMetadataOnlyResultSet) {
                    List<? extends IColumn> list = ((DSIExtMetadataOnlyResultSet) metadata).getSelectColumns();
                    removeComplexColumns(list);
                }
            }
        } catch (ErrorException e) {
            // let it pass through
            throw e;
        } catch (Exception e) {
            ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(), e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /*
     * Remove all complex type columns in the input result set columns
     */
    public static void removeComplexColumns(List<? extends IColumn> columns) throws ErrorException {
        Iterator<? extends IColumn> iter = columns.iterator();
        while (iter.hasNext()) {
            if (isComplexType(iter.next())) {
                // Removes from the live column list, so the result set itself loses those columns.
                iter.remove();
            }
        }

        // exception if the select list becomes empty after complex columns are removed
        if (0 == columns.size()) {
            throw HiveJDBCCommonDriver.s_HiveMessages
                    .createGeneralException(HiveJDBCMessageKey.IMPALA_EMPTY_SELECT_LIST_DUE_TO_COMPLEX_COLUMNS_ONLY
                            .name());
        }
    }

    /**
     * Returns the string value to be used as prepared statement parameter for a string type.
     *
     * @param paramStrValue The string value of the parameter.
     * @param useCast Whether to cast the parameter to a string type.
     * @return The string value that represents the parameter.
     */
    private static String createParamValueForStringType(String paramStrValue, boolean useCast) {
        StringBuilder strBuilder = new StringBuilder();
        // The cast length is that of the value itself, not of its escaped form.
        int valueLength = paramStrValue.length();

        // Escape quotes, backslashes and regular expression metacharacters with a backslash.
        paramStrValue = paramStrValue.replaceAll("[\\'\\.\\[\\]\\{\\}\\(\\)\\*\\+\\?\\|\\^\\$\\\\]", "\\\\$0");

        // Append the value
        if(useCast) {
            strBuilder.append("CAST(");
        }
        strBuilder.append("'").append(paramStrValue).append("'");
        if(useCast) {
            if(valueLength <= CoreUtils.CHAR_MAX_LENGTH) {
                strBuilder.append(" AS CHAR(");
            } else {
                strBuilder.append(" AS VARCHAR(");
            }
            strBuilder.append(valueLength).append("))");
        }
        return strBuilder.toString();
    }

    /**
     * Finds and records the '?' symbol's position in the query string,
     * skipping string literals, quoted identifiers and comments.
     *
     * @return true if a literal, identifier or comment is left unterminated.
     */
    private static boolean parseNativeQueryParameters(String queryString,
                                                      char paramSign, int begin, int end, ArrayList<Integer> indexList) {
        boolean wrongQueryFormat = false;
        // begin may jump to the closing delimiter inside the switch, and the marker check after it
        // then looks at that delimiter, never at skipped text.
        while (begin < end) {
            switch (queryString.charAt(begin)) {
                case '-': {
                    // skip single-line SQL comments, start with double '-' till
                    // the '\n' new line character
                    if (begin + 1 < end && queryString.charAt(begin + 1) == '-') {
                        int offset = queryString.substring(begin, end).indexOf('\n');
                        if (offset != -1) {
                            // Stops on the newline, which the trailing increment then passes.
                            begin += offset;
                        } else {
                            // A line comment without a newline runs to the end of the query.
                            return wrongQueryFormat;
                        }
                    }
                    break;
                }
                case '/': {
                    // bypass block comment "/* comment */" till "*/"
                    if (begin + 2 < end && queryString.charAt(begin + 1) == '*') {
                        int endIndex = queryString.substring(begin, end).indexOf("*/");
                        // truncated comment
                        if (endIndex != -1) {
                            begin += endIndex;
                        } else {
                            wrongQueryFormat = true;
                        }
                    }
                    break;
                }
                case '[': {
                    // bracketed identifier
                    int endIndex = queryString.substring(begin, end).indexOf("]");
                    // truncated identifier
                    if (endIndex != -1) {
                        begin += endIndex;
                    } else {
                        wrongQueryFormat = true;
                    }
                    break;
                }
                case '\'': {
                    // single quoted string
                    int endIndex = queryString.substring(begin + 1, end)
                            .indexOf('\'');
                    // truncated string
                    if (endIndex != -1) {
                        // endIndex is relative to begin + 1, so adding endIndex + 1 lands on the
                        // closing quote; doubled quotes are treated as two adjacent literals.
                        begin += endIndex + 1;
                    } else {
                        wrongQueryFormat = true;
                    }
                    break;
                }
                case '"': {
                    // double quoted string
                    int endIndex = queryString.substring(begin + 1, end)
                            .indexOf('\"');
                    // truncated string
                    if (endIndex != -1) {
                        begin += endIndex + 1;
                    } else {
                        wrongQueryFormat = true;
                    }

                    break;
                }
                default:
                    break;
            }
            // Reads begin after any skip; this stays in range because a skip always lands on a
            // found character.
            if (queryString.charAt(begin) == paramSign) {
                indexList.add(begin);
            }
            begin++;
        }

        return wrongQueryFormat;
    }

}
