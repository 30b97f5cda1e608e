package com.wellerix.sqlengine.exceptions;

import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.sqlengine.SQLEngineGenericContext;
import com.wellerix.sqlengine.utilities.SQLEngineMessageKey;

/**
 * Builds the SQL engine's exceptions; one method per message key.
 */
public final class SQLEngineExceptionFactory
{
    /** @return The error for a parse tree that does not fit the operation. */
    public static SQLEngineException invalidParseTreeException()
    {
        return create(SQLEngineMessageKey.INVALID_PARSE_TREE);
    }

    /** @param in_feature The feature. @return The not-implemented error. */
    public static SQLEngineException featureNotImplementedException(String in_feature)
    {
        return create(SQLEngineMessageKey.FEATURE_NOT_IMPLEMENTED, in_feature);
    }

    /** @param in_fn The function name. @return The unknown-function error. */
    public static SQLEngineException invalidScalarFnNameException(String in_fn)
    {
        return create(SQLEngineMessageKey.INVALID_SCALAR_FN_NAME, in_fn);
    }

    /** @param in_fn The function name. @return The wrong-argument-count error. */
    public static SQLEngineException invalidScalarFnArgumentCountException(String in_fn)
    {
        return create(SQLEngineMessageKey.INVALID_SCALAR_FN_ARGUMENT_COUNT, in_fn);
    }

    /**
     * @param in_fn The function name.
     * @param in_argNo The 1-based argument number.
     * @param in_sqlType The argument's SQL type.
     * @return The wrong-argument-type error.
     */
    public static SQLEngineException invalidScalarFnArgumentTypeException(
        String in_fn, int in_argNo, short in_sqlType)
    {
        // Parameters go as strings in the order function name, argument number, SQL type code,
        // e.g. "SUBSTRING", "2", "12".
        return create(SQLEngineMessageKey.INVALID_SCALAR_FN_ARGUMENT_TYPE,
            in_fn, String.valueOf(in_argNo), String.valueOf(in_sqlType));
    }

    /** @return The error for a CAST target that is not a type name. */
    public static SQLEngineException invalidSecondArgumentToCastException()
    {
        return create(SQLEngineMessageKey.INVALID_SECOND_ARGUMENT_TO_CAST);
    }

    /** @return The error for a CONVERT target that is not an SQL type name. */
    public static SQLEngineException invalidSecondArgumentToConvertException()
    {
        return create(SQLEngineMessageKey.INVALID_SECOND_ARGUMENT_TO_CONVERT);
    }

    /** @param in_construct The construct. @return The unsupported-construct error. */
    public static SQLEngineException unsupportedConstructException(String in_construct)
    {
        return create(SQLEngineMessageKey.UNSUPPORTED_CONSTRUCT, in_construct);
    }

    /**
     * @param in_position 1-based character position of the error.
     * @param in_near The text at the position.
     * @return The syntax error.
     */
    public static ParsingException syntaxErrorException(int in_position, String in_near)
    {
        // A syntax error is a ParsingException, not an SQLEngineException, so prepare reports it
        // apart from build errors. The position is 1-based.
        return new ParsingException(SQLEngineGenericContext.SQL_ENGINE_COMPONENT_ID,
            SQLEngineMessageKey.SYNTAX_ERROR.name(), String.valueOf(in_position), in_near);
    }

    private static SQLEngineException create(SQLEngineMessageKey in_key, String... in_params)
    {
        // The enum constant's name is the message key, so renaming a constant changes the key
        // every exception of that kind carries.
        return new SQLEngineException(in_key.name(), in_params);
    }
}
