/*
 * Works out the SQL type metadata of a scalar function call: the result column, plus the type each
 * argument is expected to have. createMetadata checks the argument count for the function ID and
 * then routes to a protected per-function factory. Most factories either fix types from JDBC Types
 * constants or carry over an argument's string or numeric type. CONCAT, INSERT, LOCATE, REPLACE,
 * MOD and IFNULL instead give their argument types to the shared coercion handler and reuse the
 * column type it picks. validateMetadata is a separate check of the actual argument types against
 * the list the function ID declares, and custom functions go through two overridable hooks.
 */
package com.wellerix.sqlengine.dsiext.dataengine;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.sqlengine.aeprocessor.AEUtils;
import com.wellerix.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AENull;
import com.wellerix.sqlengine.aeprocessor.metadatautil.AECoercionProperties;
import com.wellerix.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataColumnInfo;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.aeprocessor.metadatautil.SqlTypes;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo.ColumnType;
import com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType;
import com.wellerix.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every factory is protected, so a subclass can change how one function is typed without touching
 * the dispatch. When a factory returns null, createMetadata turns that into an error instead of
 * returning it.
 */
public class SqlScalarFnMetadataHandler
implements IScalarFnMetadataHandler
{
    /**
     * Final, so it is fixed at construction. Factories reach it through getCoercionHandler, not by
     * reading this field directly.
     */
    private final ICoercionHandler m_coercionHandler;
    /**
     * Holds the length limits that createRepeatMetadata and createStringMetadata(int, long)
     * compare against to choose between CHAR-, VARCHAR- and LONGVARCHAR-style types. It is
     * protected and not final, so a subclass may replace it, and later calls then use the new
     * limits.
     */
    protected AECoercionProperties m_coercionProperties;

    /**
     * Chains through the one-argument constructor, so the defaults are the AE metadata coercion
     * handler and properties from an unconfigured Builder.
     */
    public SqlScalarFnMetadataHandler() {
        this(new AEMetadataCoercionHandler());
    }

    /**
     * Pairs the given handler with properties built from a Builder left at its defaults, so the
     * length limits are whatever the Builder supplies without settings.
     */
    public SqlScalarFnMetadataHandler(ICoercionHandler coercionHandler) {
        this(coercionHandler, new AECoercionProperties.Builder().build());
    }

    /**
     * Stores both collaborators exactly as passed in. After this, only the properties can be
     * changed.
     */
    public SqlScalarFnMetadataHandler(ICoercionHandler coercionHandler, AECoercionProperties coercionProperties) {
        m_coercionHandler = coercionHandler;
        m_coercionProperties = coercionProperties;
    }

    /**
     * Checks only the argument count here; argument types are checked in validateMetadata. For
     * example, LEFT with three arguments fails its check against 2 and throws the argument-count
     * error before any metadata is built. The returned object pairs the result column with one
     * TypeMetadata per expected argument.
     */
    public IScalarFnMetadataHandler.ScalarFnMetadata createMetadata(SqlDataEngineContext context, ScalarFunctionID functionID, String functionName, List<? extends IColumnInfo> functionArgs) throws ErrorException {
        ScalarFnMetadata functionMetadata;
        // These fixed counts are separate from functionID.getArguments(), which validateMetadata
        // uses. If the two ever disagree for an ID, one method rejects a call that the other
        // accepts, so a change to a function's arity must be made in both places.
        switch(functionID) {
            // CUSTOM skips the count check, because a custom function's arity is decided by the
            // createCustomMetadata override.
            case CUSTOM:
                functionMetadata = createCustomMetadata(context, functionName, functionArgs);

                // A null from the custom hook is reported as an unknown function name, not as an
                // unimplemented feature. The base hook always returns null, so without an override
                // every CUSTOM call ends here.
                if (null == functionMetadata) {
                    throw SQLEngineExceptionFactory.invalidScalarFnNameException(functionName);
                }
                break;

            case ASCII:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createAsciiMetadata(context, functionArgs.get(0));
                break;

            case CHAR:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCharMetadata(context, functionArgs.get(0));
                break;

            case CONCAT:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createConcatMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case INSERT:
                if (4 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createInsertMetadata(context, functionArgs.get(0), functionArgs.get(1), functionArgs.get(2), functionArgs.get(3));
                break;

            case LCASE:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createLCaseMetadata(context, functionArgs.get(0));
                break;

            case LEFT:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createLeftMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case LENGTH:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createLengthMetadata(context, functionArgs.get(0));
                break;

            // LOCATE2 and LOCATE3 are separate IDs with their own arity, and they map to the two
            // createLocateMetadata overloads.
            case LOCATE2:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createLocateMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case LOCATE3:
                if (3 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createLocateMetadata(context, functionArgs.get(0), functionArgs.get(1), functionArgs.get(2));
                break;

            case LTRIM:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createLTrimMetadata(context, functionArgs.get(0));
                break;

            case REPEAT:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createRepeatMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case REPLACE:
                if (3 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createReplaceMetadata(context, functionArgs.get(0), functionArgs.get(1), functionArgs.get(2));
                break;

            case RIGHT:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createRightMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case RTRIM:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createRTrimMetadata(context, functionArgs.get(0));
                break;

            case SOUNDEX:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createSoundexMetadata(context, functionArgs.get(0));
                break;

            case SPACE:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createSpaceMetadata(context, functionArgs.get(0));
                break;

            // The two SUBSTRING IDs map to the overloads with and without the third argument. Both
            // forms produce the same result type.
            case SUBSTRING3:
                if (3 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createSubstringMetadata(context, functionArgs.get(0), functionArgs.get(1), functionArgs.get(2));
                break;

            case SUBSTRING2:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createSubstringMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case UCASE:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createUCaseMetadata(context, functionArgs.get(0));
                break;

            case CURDATE:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCurDateMetadata(context);
                break;

            case CURTIME:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCurTimeMetadata(context);
                break;

            case CURRENT_DATE:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCurrentDateMetadata(context);
                break;

            case CURRENT_TIME:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCurrentTimeMetadata(context);
                break;

            // The one-argument form has its own factory overload instead of sharing
            // createCurrentTimeMetadata(context).
            case CURRENT_TIME1:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCurrentTimeMetadata(context, functionArgs.get(0));
                break;

            case CURRENT_TIMESTAMP:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCurrentTimestampMetadata(context);
                break;

            // Like CURRENT_TIME1, this form declares its single argument as INTEGER and keeps the
            // TIMESTAMP result of the zero-argument form.
            case CURRENT_TIMESTAMP1:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCurrentTimestampMetadata(context, functionArgs.get(0));
                break;

            case DAYNAME:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createDayNameMetadata(context, functionArgs.get(0));
                break;

            case DAYOFWEEK:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createDayOfWeekMetadata(context, functionArgs.get(0));
                break;

            case DAYOFMONTH:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createDayOfMonthMetadata(context, functionArgs.get(0));
                break;

            case DAYOFYEAR:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createDayOfYearMetadata(context, functionArgs.get(0));
                break;

            case HOUR:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createHourMetadata(context, functionArgs.get(0));
                break;

            case MINUTE:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createMinuteMetadata(context, functionArgs.get(0));
                break;

            case MONTH:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createMonthMetadata(context, functionArgs.get(0));
                break;

            case MONTHNAME:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createMonthNameMetadata(context, functionArgs.get(0));
                break;

            case NOW:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createNowMetadata(context);
                break;

            case QUARTER:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createQuarterMetadata(context, functionArgs.get(0));
                break;

            case SECOND:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createSecondMetadata(context, functionArgs.get(0));
                break;

            // The base factory returns null. Unless a subclass overrides it, TIMESTAMPADD passes
            // the count check here and then falls through to the feature-not-implemented error
            // below.
            case TIMESTAMPADD:
                if (3 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createTimestampAddMetadata(context, functionArgs.get(0), functionArgs.get(1), functionArgs.get(2));
                break;

            // Same as TIMESTAMPADD: the base factory returns null, so without an override this
            // ends in the feature-not-implemented error.
            case TIMESTAMPDIFF:
                if (3 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createTimestampDiffMetadata(context, functionArgs.get(0), functionArgs.get(1), functionArgs.get(2));
                break;

            case WEEK:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createWeekMetadata(context, functionArgs.get(0));
                break;

            case WEEK_ISO:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createWeekISOMetadata(context, functionArgs.get(0));
                break;

            case YEAR:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createYearMetadata(context, functionArgs.get(0));
                break;

            case ABS:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createAbsMetadata(context, functionArgs.get(0));
                break;

            case ACOS:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createACosMetadata(context, functionArgs.get(0));
                break;

            case ASIN:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createASinMetadata(context, functionArgs.get(0));
                break;

            case ATAN:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createATanMetadata(context, functionArgs.get(0));
                break;

            case ATAN2:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createATanMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case CEILING:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCeilingMetadata(context, functionArgs.get(0));
                break;

            case COS:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCosMetadata(context, functionArgs.get(0));
                break;

            case COT:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCotMetadata(context, functionArgs.get(0));
                break;

            case DEGREES:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createDegreesMetadata(context, functionArgs.get(0));
                break;

            case EXP:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createExpMetadata(context, functionArgs.get(0));
                break;

            case FLOOR:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createFloorMetadata(context, functionArgs.get(0));
                break;

            case LOG:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createLogMetadata(context, functionArgs.get(0));
                break;

            case LOG10:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createLog10Metadata(context, functionArgs.get(0));
                break;

            case MOD:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createModMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case PI:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createPiMetadata(context);
                break;

            case POWER:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createPowerMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case RADIANS:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createRadiansMetadata(context, functionArgs.get(0));
                break;

            // RAND0 and RAND1 share a name but are separate IDs, and they map to the
            // createRandMetadata overloads with zero and one argument.
            case RAND0:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createRandMetadata(context);
                break;

            case RAND1:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createRandMetadata(context, functionArgs.get(0));
                break;

            case ROUND:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createRoundMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case SIGN:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createSignMetadata(context, functionArgs.get(0));
                break;

            case SIN:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createSinMetadata(context, functionArgs.get(0));
                break;

            case SQRT:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createSqrtMetadata(context, functionArgs.get(0));
                break;

            case TAN:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createTanMetadata(context, functionArgs.get(0));
                break;

            case TRUNCATE:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createTruncateMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case DATABASE:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createDatabaseMetadata(context);
                break;

            case IFNULL:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createIfNullMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            // NULL takes no arguments. Its result column comes from an AENull node instead of a
            // TypeMetadata constant.
            case NULL:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createNullMetadata(context);
                break;

            case USER:
                if (0 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createUserMetadata(context);
                break;

            case CONVERT:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createConvertMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case CAST:
                if (2 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createCastMetadata(context, functionArgs.get(0), functionArgs.get(1));
                break;

            case LOWER:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createLowerMetadata(context, functionArgs.get(0));
                break;

            case UPPER:
                if (1 != functionArgs.size()) {
                    throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
                }
                functionMetadata = createUpperMetadata(context, functionArgs.get(0));
                break;

            // Any function ID without its own case arrives here with null, so it reaches the
            // feature-not-implemented error below.
            default:
                functionMetadata = null;
                break;
        }

        // Catches both IDs that have no case and factories that returned null. The message uses
        // the ID's toString, not the name the caller wrote.
        if (null == functionMetadata) {
            throw SQLEngineExceptionFactory.featureNotImplementedException(functionID.toString());
        }

        return functionMetadata;
    }

    /**
     * Built-in IDs are checked against the expected argument list that the ID itself carries.
     * CUSTOM calls are passed to validateCustomMetadata, which accepts anything by default. This
     * method returns nothing and signals failure only by throwing ErrorException.
     */
    public void validateMetadata(SqlDataEngineContext context, ScalarFunctionID functionID, String functionName, List<? extends IColumnInfo> functionArgs) throws ErrorException {
        switch(functionID) {
            case CUSTOM:
                validateCustomMetadata(context, functionName, functionArgs);
                break;

            default:
                // Unlike createMetadata, the name in any error here comes from
                // functionID.getName(), not from the functionName the caller passed in.
                validateArgTypes(context, functionID.getName(), functionID.getArguments(), functionArgs);
        }
    }

    /**
     * Every coercion-based factory gets the handler through this getter. Overriding it therefore
     * changes the coercion rules for CONCAT, INSERT, LOCATE, REPLACE, MOD and IFNULL together.
     */
    protected ICoercionHandler getCoercionHandler() {
        return m_coercionHandler;
    }

    /**
     * Hook for CUSTOM function IDs. Returning null makes createMetadata throw the
     * invalid-function-name error, so an override returns null for names it does not recognise.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCustomMetadata(SqlDataEngineContext context, String functionName, List<? extends IColumnInfo> functionArgs) throws ErrorException {
        return null;
    }

    /**
     * Hook for CUSTOM validation, and the empty body accepts any arguments. To reject a call, an
     * override throws ErrorException, which then propagates out of validateMetadata.
     */
    protected void validateCustomMetadata(SqlDataEngineContext context, String functionName, List<? extends IColumnInfo> functionArgs) throws ErrorException {
    }

    /**
     * The result is INTEGER. The argument keeps its own character type, or becomes default VARCHAR
     * when it is an unset parameter or not a character type.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createAsciiMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createStringMetadata(arg)));
    }

    /**
     * The argument is declared INTEGER whatever type it actually has. The result is default
     * VARCHAR, with no length taken from the input.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCharMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata()),
                Arrays.asList(createIntMetadata()));
    }

    /**
     * Both sides are first normalized to string metadata, and then the handler's concatenation
     * rules pick the result column, which is returned as given. The parameters keep their
     * normalized per-side types, so each argument is declared as its own string type and not as
     * the combined result type.
     */
    @SuppressWarnings("deprecation")
    protected IScalarFnMetadataHandler.ScalarFnMetadata createConcatMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        TypeMetadata typeMetadata1 = createStringMetadata(arg1);
        TypeMetadata typeMetadata2 = createStringMetadata(arg2);

        // Each side is passed with its original column type next to the normalized type, so the
        // handler sees whether that side is a literal, a parameter or something else.
        IColumn resultColumn = getCoercionHandler().coerceConcatColumns(
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata1),
                        arg1.getColumnType()),
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata2),
                        arg2.getColumnType()));

        return new ScalarFnMetadata(
                resultColumn,
                Arrays.asList(typeMetadata1, typeMetadata2));
    }

    /**
     * INSERT's first and fourth arguments are the strings, so those two are the ones concatenated
     * for typing, and the result can hold text from both. The two middle arguments are declared
     * INTEGER whatever their actual types.
     */
    @SuppressWarnings("deprecation")
    protected IScalarFnMetadataHandler.ScalarFnMetadata createInsertMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2,
            IColumnInfo arg3, IColumnInfo arg4) throws ErrorException {
        TypeMetadata typeMetadata1 = createStringMetadata(arg1);
        TypeMetadata typeMetadata2 = createStringMetadata(arg4);

        // Only the two string arguments take part in coercion. The two middle arguments have no
        // effect on the result type.
        IColumn concatColumn = getCoercionHandler().coerceConcatColumns(
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata1),
                        arg1.getColumnType()),
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata2),
                        arg4.getColumnType()));

        // Unlike createConcatMetadata, this copies the coerced column before returning it.
        return new ScalarFnMetadata(
                ColumnMetadata.copyOf(concatColumn),
                Arrays.asList(typeMetadata1, createIntMetadata(), createIntMetadata(), typeMetadata2));
    }

    /**
     * A case change keeps the input's string type for both the result and the parameter. An unset
     * parameter or a non-character argument becomes default VARCHAR for both.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createLCaseMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg)),
                Arrays.asList(createStringMetadata(arg)));
    }

    /**
     * The result takes the first argument's string type unchanged, so its declared length is not
     * reduced by the count. The count argument is declared INTEGER.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createLeftMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg1)),
                Arrays.asList(createStringMetadata(arg1), createIntMetadata()));
    }

    /**
     * The result is INTEGER. The string argument keeps its own character type, or becomes default
     * VARCHAR.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createLengthMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createStringMetadata(arg)));
    }

    /**
     * The searched-for string and the searched string are unified with comparison coercion, since
     * they are matched against each other. Only the resulting type code is kept. Each argument
     * then gets that code's wide or narrow family at a tier chosen by its own length.
     */
    @SuppressWarnings("deprecation")
    protected IScalarFnMetadataHandler.ScalarFnMetadata createLocateMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        TypeMetadata typeMetadata1 = createStringMetadata(arg1);
        TypeMetadata typeMetadata2 = createStringMetadata(arg2);

        IColumn resultColumn = getCoercionHandler().coerceComparisonColumns(
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata1),
                        arg1.getColumnType()),
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata2),
                        arg2.getColumnType()));

        // Example, with a narrow coerced type, a CHAR limit of 255 and a VARCHAR limit of 4000: an
        // arg1 of length 300 is declared VARCHAR, and an arg2 of length 10 is declared CHAR. The
        // result is always INTEGER.
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(
                        createStringMetadata(resultColumn.getTypeMetadata().getType(), arg1.getColumnLength()),
                        createStringMetadata(resultColumn.getTypeMetadata().getType(), arg2.getColumnLength())));
    }

    /**
     * Unlike the two-argument form, both strings take a copy of the coerced type metadata itself,
     * not a type chosen per argument by length. The start position is declared INTEGER.
     */
    @SuppressWarnings("deprecation")
    protected IScalarFnMetadataHandler.ScalarFnMetadata createLocateMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2, IColumnInfo arg3) throws ErrorException {
        TypeMetadata typeMetadata1 = createStringMetadata(arg1);
        TypeMetadata typeMetadata2 = createStringMetadata(arg2);

        IColumn resultColumn = getCoercionHandler().coerceComparisonColumns(
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata1),
                        arg1.getColumnType()),
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata2),
                        arg2.getColumnType()));

        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(
                        TypeMetadata.copyOf(resultColumn.getTypeMetadata()),
                        TypeMetadata.copyOf(resultColumn.getTypeMetadata()),
                        createIntMetadata()));
    }

    /**
     * Trimming keeps the input's string type for both the result and the parameter, with the same
     * VARCHAR fallback as the other string factories.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createLTrimMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg)),
                Arrays.asList(createStringMetadata(arg)));
    }

    /**
     * The result length depends on the repeat count, which is only an argument, so the length used
     * is at least the max VARCHAR length. Example, with a VARCHAR limit of 4000 and a CHAR limit
     * of 255 on a narrow arg1: length 10 gives max(4000, 10) = 4000, which is not above 4000 but
     * is above 255, so VARCHAR. Length 5000 gives LONGVARCHAR.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createRepeatMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        // The result uses arg1's raw type code, while the parameter entry goes through
        // createStringMetadata(arg1). For a wide arg1, the length still comes from the narrow
        // VARCHAR limit but is then compared against the wide limits.
        TypeMetadata resultMD = createStringMetadata(arg1.getType(), Math.max(m_coercionProperties.getMaxVarcharlength(), arg1.getColumnLength()));

        return new ScalarFnMetadata(
                new ColumnMetadata(resultMD),
                Arrays.asList(createStringMetadata(arg1), createIntMetadata()));
    }

    /**
     * First the source and search strings are unified with comparison coercion, since they are
     * matched against each other. That type is then concatenated with the replacement string's
     * type, because the output mixes source text with replacement text.
     */
    @SuppressWarnings("deprecation")
    protected IScalarFnMetadataHandler.ScalarFnMetadata createReplaceMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2, IColumnInfo arg3)
            throws ErrorException {
        TypeMetadata typeMetadata1 = createStringMetadata(arg1);
        TypeMetadata typeMetadata2 = createStringMetadata(arg2);
        TypeMetadata typeMetadata3 = createStringMetadata(arg3);

        ICoercionHandler coercionHandler = getCoercionHandler();

        IColumn resultColumn = coercionHandler.coerceComparisonColumns(
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata1),
                        arg1.getColumnType()),
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata2),
                        arg2.getColumnType()));

        // The intermediate column is tagged CONCATENATION instead of taking either argument's
        // column type. Swapping the order of the two coercions would change which rule set sees
        // the replacement string.
        IColumn concatColumn = coercionHandler.coerceConcatColumns(
                new MetadataColumnInfo(
                        ColumnMetadata.copyOf(resultColumn),
                        IColumnInfo.ColumnType.CONCATENATION),
                new MetadataColumnInfo(
                        new ColumnMetadata(typeMetadata3),
                        arg3.getColumnType()));

        // All three parameters get copies of the final concatenated type, so every input is
        // declared as the same string type as the result.
        return new ScalarFnMetadata(
                ColumnMetadata.copyOf(concatColumn),
                Arrays.asList(TypeMetadata.copyOf(concatColumn.getTypeMetadata()), TypeMetadata.copyOf(concatColumn.getTypeMetadata()), TypeMetadata.copyOf(concatColumn
                        .getTypeMetadata())));
    }

    /**
     * Typed exactly like LEFT: the result keeps arg1's string type and the count is INTEGER.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createRightMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg1)),
                Arrays.asList(createStringMetadata(arg1), createIntMetadata()));
    }

    /**
     * Typed like LTRIM: the input's string type is kept for both the result and the parameter.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createRTrimMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg)),
                Arrays.asList(createStringMetadata(arg)));
    }

    /**
     * The result is default VARCHAR whatever the input's type or length. The argument keeps its
     * own string type.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createSoundexMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata()),
                Arrays.asList(createStringMetadata(arg)));
    }

    /**
     * The result is default VARCHAR, so its length is not tied to the count. The count is declared
     * INTEGER.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createSpaceMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata()),
                Arrays.asList(createIntMetadata()));
    }

    /**
     * The result keeps the source string's type, whatever the start and length arguments are. Both
     * of those are declared INTEGER.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createSubstringMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2, IColumnInfo arg3)
            throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg1)),
                Arrays.asList(createStringMetadata(arg1), createIntMetadata(), createIntMetadata()));
    }

    /**
     * Same as the three-argument form, but with only the start position declared INTEGER.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createSubstringMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg1)),
                Arrays.asList(createStringMetadata(arg1), createIntMetadata()));
    }

    /**
     * Typed like LCASE: the input's string type is kept, or default VARCHAR is used.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createUCaseMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg)),
                Arrays.asList(createStringMetadata(arg)));
    }

    /**
     * With no arguments the parameter list is empty, and the result is DATE.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCurDateMetadata(SqlDataEngineContext context) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDateMetadata()),
                Collections.<TypeMetadata> emptyList());
    }

    /**
     * No arguments, and the result is TIME.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCurTimeMetadata(SqlDataEngineContext context) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createTimeMetadata()),
                Collections.<TypeMetadata> emptyList());
    }

    /**
     * Delegates, so CURRENT_DATE and CURDATE are always typed alike, and overriding
     * createCurDateMetadata changes both.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCurrentDateMetadata(SqlDataEngineContext context) throws ErrorException {
        return createCurDateMetadata(context);
    }

    /**
     * Delegates, so CURRENT_TIME and CURTIME share typing. The one-argument overload below does
     * not go through this path.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCurrentTimeMetadata(SqlDataEngineContext context) throws ErrorException {
        return createCurTimeMetadata(context);
    }

    /**
     * Returns the same TIME result as the zero-argument form, with the single argument declared
     * INTEGER. It builds its metadata directly, so overriding createCurTimeMetadata does not
     * affect it.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCurrentTimeMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        // There isn't really any way we can handle the argument, so we just ignore it.
        return new ScalarFnMetadata(
                new ColumnMetadata(createTimeMetadata()),
                Arrays.asList(createIntMetadata()));
    }

    /**
     * The result is TIMESTAMP with no parameters. This is separate from createNowMetadata,
     * although both produce the same metadata.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCurrentTimestampMetadata(SqlDataEngineContext context) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createTimestampMetadata()),
                Collections.<TypeMetadata> emptyList());
    }

    /**
     * The result is TIMESTAMP, as in the zero-argument form, and the single argument is declared
     * INTEGER.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCurrentTimestampMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        // There isn't really any way we can handle the argument, so we just ignore it.
        return new ScalarFnMetadata(
                new ColumnMetadata(createTimestampMetadata()),
                Arrays.asList(createIntMetadata()));
    }

    /**
     * The argument is declared DATE whatever its actual type, and the name comes back as default
     * VARCHAR.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createDayNameMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * The argument is declared DATE and the result is INTEGER. The actual argument type is not
     * consulted.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createDayOfMonthMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * Same typing as DAYOFMONTH: a DATE parameter and an INTEGER result.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createDayOfWeekMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * Same typing as DAYOFMONTH: a DATE parameter and an INTEGER result.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createDayOfYearMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * The argument is declared TIME, even when the caller passes a timestamp, and the result is
     * INTEGER.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createHourMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createTimeMetadata()));
    }

    /**
     * Same typing as HOUR: a TIME parameter and an INTEGER result.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createMinuteMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createTimeMetadata()));
    }

    /**
     * A DATE parameter and an INTEGER result.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createMonthMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * A DATE parameter, with the name returned as default VARCHAR, as in DAYNAME.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createMonthNameMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * The result is TIMESTAMP with no parameters. This is typed separately from CURRENT_TIMESTAMP.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createNowMetadata(SqlDataEngineContext context) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createTimestampMetadata()),
                Collections.<TypeMetadata> emptyList());
    }

    /**
     * A DATE parameter and an INTEGER result.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createQuarterMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * Same typing as HOUR: a TIME parameter and an INTEGER result.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createSecondMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createTimeMetadata()));
    }

    /**
     * Returns null, so createMetadata reports TIMESTAMPADD as not implemented unless a subclass
     * overrides this.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createTimestampAddMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2, IColumnInfo arg3)
            throws ErrorException {
        return null;
    }

    /**
     * Returns null, so createMetadata reports TIMESTAMPDIFF as not implemented unless a subclass
     * overrides this.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createTimestampDiffMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2, IColumnInfo arg3)
            throws ErrorException {
        return null;
    }

    /**
     * A DATE parameter and an INTEGER result.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createWeekMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * Same typing as WEEK.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createWeekISOMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * A DATE parameter and an INTEGER result.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createYearMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createDateMetadata()));
    }

    /**
     * A numeric argument's own type is kept for both the result and the parameter. An unset
     * parameter or a non-numeric argument becomes DOUBLE for both.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createAbsMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createNumericMetadata(arg)),
                Arrays.asList(createNumericMetadata(arg)));
    }

    /**
     * DOUBLE in and DOUBLE out, whatever the argument's actual type. ASIN, ATAN, COS, COT,
     * DEGREES, EXP, LOG, LOG10, RADIANS, SIN, SQRT and TAN are typed the same way.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createACosMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createDoubleMetadata()));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createASinMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createDoubleMetadata()));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createATanMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createDoubleMetadata()));
    }

    /**
     * Both arguments are declared DOUBLE and the result is DOUBLE.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createATanMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createDoubleMetadata(), createDoubleMetadata()));
    }

    /**
     * Keeps the numeric argument's type, as ABS does, so an INTEGER input gives an INTEGER result.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCeilingMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(new ColumnMetadata(createNumericMetadata(arg)), Arrays.asList(createNumericMetadata(arg)));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createCosMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(new ColumnMetadata(createDoubleMetadata()), Arrays.asList(createDoubleMetadata()));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createCotMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(new ColumnMetadata(createDoubleMetadata()), Arrays.asList(createDoubleMetadata()));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createDegreesMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(new ColumnMetadata(createDoubleMetadata()), Arrays.asList(createDoubleMetadata()));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createExpMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(new ColumnMetadata(createDoubleMetadata()), Arrays.asList(createDoubleMetadata()));
    }

    /**
     * Same typing as CEILING.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createFloorMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(new ColumnMetadata(createNumericMetadata(arg)), Arrays.asList(createNumericMetadata(arg)));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createLogMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(new ColumnMetadata(createDoubleMetadata()), Arrays.asList(createDoubleMetadata()));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createLog10Metadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(new ColumnMetadata(createDoubleMetadata()), Arrays.asList(createDoubleMetadata()));
    }

    /**
     * When both operands are unset parameters there is no type to coerce, so both operands and the
     * result default to BIGINT. Otherwise each side goes through createNumericMetadata, where a
     * single unset parameter or a non-numeric argument becomes DOUBLE, and union coercion then
     * picks one type.
     */
    @SuppressWarnings("deprecation")
    protected IScalarFnMetadataHandler.ScalarFnMetadata createModMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        ColumnMetadata columnMD = null;
        List<TypeMetadata> paramMD = new ArrayList<TypeMetadata>();
        // MOD(?, ?) takes this branch. MOD(?, 7) does not, and its parameter side enters coercion
        // as DOUBLE.
        if (ColumnType.PARAMETER_UNSET == arg1.getColumnType() && ColumnType.PARAMETER_UNSET == arg2.getColumnType()) {
            columnMD = new ColumnMetadata(createBigIntMetadata());
            paramMD.add(createBigIntMetadata());
            paramMD.add(createBigIntMetadata());
        } else {
            TypeMetadata typeMetadata1 = createNumericMetadata(arg1);
            TypeMetadata typeMetadata2 = createNumericMetadata(arg2);

            IColumn resultColumn = getCoercionHandler().coerceUnionColumns(
                    new MetadataColumnInfo(
                            new ColumnMetadata(typeMetadata1),
                            arg1.getColumnType()),
                    new MetadataColumnInfo(
                            new ColumnMetadata(typeMetadata2),
                            arg2.getColumnType()));
            // The result and both parameters are copies of the single coerced type, so both
            // operands are declared as the common type.
            columnMD = ColumnMetadata.copyOf(resultColumn);
            paramMD.add(TypeMetadata.copyOf(resultColumn.getTypeMetadata()));
            paramMD.add(TypeMetadata.copyOf(resultColumn.getTypeMetadata()));
        }
        return new ScalarFnMetadata(columnMD, paramMD);
    }

    /**
     * No arguments, and the result is DOUBLE.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createPiMetadata(SqlDataEngineContext context) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Collections.<TypeMetadata> emptyList());
    }

    /**
     * The base is declared DOUBLE and the exponent INTEGER, whatever the actual argument types.
     * The result is DOUBLE.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createPowerMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createDoubleMetadata(), createIntMetadata()));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createRadiansMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createDoubleMetadata()));
    }

    /**
     * No arguments, and the result is DOUBLE.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createRandMetadata(SqlDataEngineContext context) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Collections.<TypeMetadata> emptyList());

    }

    /**
     * The single argument is declared INTEGER, and the result is DOUBLE as in the zero-argument
     * form.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createRandMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createIntMetadata()));
    }

    /**
     * The result keeps arg1's numeric type, or DOUBLE for a parameter or a non-numeric value. The
     * second argument is declared INTEGER.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createRoundMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createNumericMetadata(arg1)),
                Arrays.asList(createNumericMetadata(arg1), createIntMetadata()));
    }

    /**
     * The result is INTEGER even for a DOUBLE or DECIMAL input. The input keeps its numeric type.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createSignMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createIntMetadata()),
                Arrays.asList(createNumericMetadata(arg)));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createSinMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createDoubleMetadata()));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createSqrtMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createDoubleMetadata()));
    }

    protected IScalarFnMetadataHandler.ScalarFnMetadata createTanMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createDoubleMetadata()),
                Arrays.asList(createDoubleMetadata()));
    }

    /**
     * Same typing as ROUND: the result follows arg1's numeric type and the second argument is
     * INTEGER.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createTruncateMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createNumericMetadata(arg1)),
                Arrays.asList(
                        createNumericMetadata(arg1),
                        createIntMetadata()));
    }

    /**
     * No arguments, and the result is default VARCHAR.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createDatabaseMetadata(SqlDataEngineContext context) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata()),
                Collections.<TypeMetadata> emptyList());

    }

    /**
     * Unlike the other factories, the arguments are not normalized to string or numeric types
     * first. Each argument's full column metadata enters union coercion, because either one may
     * supply the value. Both parameters and the result then share the coerced type.
     */
    @SuppressWarnings("deprecation")
    protected IScalarFnMetadataHandler.ScalarFnMetadata createIfNullMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        IColumn resultColumn = getCoercionHandler().coerceUnionColumns(
                new MetadataColumnInfo(
                        MetadataUtilities.createColumnMetadata(arg1),
                        arg1.getColumnType()),
                new MetadataColumnInfo(
                        MetadataUtilities.createColumnMetadata(arg2),
                        arg2.getColumnType()));

        return new ScalarFnMetadata(
                ColumnMetadata.copyOf(resultColumn),
                Arrays.asList(
                        TypeMetadata.copyOf(resultColumn.getTypeMetadata()),
                        TypeMetadata.copyOf(resultColumn.getTypeMetadata())));
    }

    /**
     * The result column is taken from a new AENull node, so this shares the typing of the NULL
     * literal in expression trees.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createNullMetadata(SqlDataEngineContext context) throws ErrorException {
        return new ScalarFnMetadata(
                new AENull().getColumn(),
                Collections.<TypeMetadata> emptyList());
    }

    /**
     * No arguments, and the result is default VARCHAR, as for DATABASE.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createUserMetadata(SqlDataEngineContext context) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata()),
                Collections.<TypeMetadata> emptyList());
    }

    /**
     * The target type has to be a literal, because its text is read here with getLiteralString.
     * Any other column type, such as a parameter, is rejected with the invalid-second-argument
     * error.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createConvertMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        if (ColumnType.LITERAL != arg2.getColumnType()) {
            throw SQLEngineExceptionFactory.invalidSecondArgumentToConvertException();
        }
        int resultType = -1;
        String literalType = arg2.getLiteralString();
        try {
            // The literal is upper-cased and matched against SqlTypes constant names, so
            // "sql_wchar" matches SQL_WCHAR. An unknown name makes valueOf throw
            // IllegalArgumentException, which is reported as an invalid second argument.
            SqlTypes sqlType = SqlTypes.valueOf(literalType.toUpperCase());
            resultType = sqlType.getSqlType();
        } catch (IllegalArgumentException iae) {
            throw SQLEngineExceptionFactory.invalidSecondArgumentToConvertException();
        }

        TypeMetadata resultTypeMetadata = TypeMetadata.createTypeMetadata(resultType);

        // The first parameter is declared with the target type itself, so the value to convert is
        // typed as the result. The type-name argument is declared as a string.
        return new ScalarFnMetadata(
                new ColumnMetadata(resultTypeMetadata),
                Arrays.asList(
                        resultTypeMetadata,
                        createStringMetadata(arg2)));
    }

    /**
     * Same shape as CONVERT: the target must be a literal, the result and the first parameter take
     * the resolved type, and the second parameter is a string.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createCastMetadata(SqlDataEngineContext context, IColumnInfo arg1, IColumnInfo arg2) throws ErrorException {
        if (ColumnType.LITERAL != arg2.getColumnType()) {
            throw SQLEngineExceptionFactory.invalidSecondArgumentToCastException();
        }
        int resultType = -1;
        String literalType = arg2.getLiteralString();
        // The context lookup runs first, so a type name the context knows takes precedence over a
        // SqlTypes constant with the same spelling.
        resultType = context.getSqlTypeForTypeName(literalType);
        if (0 == resultType) {
            // Cast type is not a user defined type. Try converting from a SQL type name into a sqlType.
            try {
                SqlTypes sqlType = SqlTypes.valueOf(literalType.toUpperCase());
                resultType = sqlType.getSqlType();
            } catch (IllegalArgumentException iae) {
                throw SQLEngineExceptionFactory.invalidSecondArgumentToCastException();
            }
        }

        TypeMetadata resultTypeMetadata = TypeMetadata.createTypeMetadata(resultType);

        return new ScalarFnMetadata(
                new ColumnMetadata(resultTypeMetadata),
                Arrays.asList(
                        resultTypeMetadata,
                        createStringMetadata(arg2)));
    }

    /**
     * Typed the same as LCASE, but through a separate factory, so overriding one does not change
     * the other.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createLowerMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg)),
                Arrays.asList(createStringMetadata(arg)));
    }

    /**
     * Typed the same as UCASE, and it can likewise be overridden on its own.
     */
    protected IScalarFnMetadataHandler.ScalarFnMetadata createUpperMetadata(SqlDataEngineContext context, IColumnInfo arg) throws ErrorException {
        return new ScalarFnMetadata(
                new ColumnMetadata(createStringMetadata(arg)),
                Arrays.asList(createStringMetadata(arg)));
    }

    /**
     * The only decision point for argument-type validation. The base rule accepts an argument
     * whenever MetadataUtilities considers a conversion from its type code to the expected kind
     * legal. A subclass can tighten or loosen this without touching validateArgTypes.
     */
    protected boolean isValidTypeMetadata(SqlDataEngineContext context, ScalarFunctionArgType expectedType, short actualType) throws ErrorException {
        return MetadataUtilities.isConversionLegal(actualType, expectedType);
    }

    /**
     * The type code is a fixed standard constant, so an ErrorException is treated as impossible
     * and rethrown as AssertionError. Being an Error, that AssertionError is not caught by callers
     * that handle ErrorException. The other fixed-type helpers below follow the same pattern.
     */
    protected TypeMetadata createDoubleMetadata() {
        try {
            return TypeMetadata.createTypeMetadata(Types.DOUBLE);
        } catch (ErrorException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * BIGINT is used only by MOD when both operands are unset parameters.
     */
    protected TypeMetadata createBigIntMetadata() {
        try {
            return TypeMetadata.createTypeMetadata(Types.BIGINT);
        } catch (ErrorException e) {
            throw new AssertionError(e);
        }
    }

    protected TypeMetadata createIntMetadata() {
        try {
            return TypeMetadata.createTypeMetadata(Types.INTEGER);
        } catch (ErrorException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The default VARCHAR serves both for results whose length is not tied to an input and as the
     * fallback for untyped string arguments.
     */
    protected TypeMetadata createStringMetadata() {
        try {
            return TypeMetadata.createTypeMetadata(Types.VARCHAR);
        } catch (ErrorException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A typed character argument keeps the metadata MetadataUtilities builds from it. Anything
     * else, such as an unset parameter or an INTEGER column passed to a string function, is
     * declared default VARCHAR.
     */
    protected TypeMetadata createStringMetadata(IColumnInfo info) {
        if (ColumnType.PARAMETER_UNSET != info.getColumnType() && TypeUtilities.isCharacterType(info.getType())) {
            try {
                return MetadataUtilities.createTypeMetadata(info);
            } catch (ErrorException e) {
                throw new AssertionError(e);
            }
        }

        // If the IColumnInfo isn't typed because it's a parameter, just use VARCHAR
        return createStringMetadata();
    }

    /**
     * @param type The type to base the created TypeMetadata on.
     * @param length The length/precision of the created TypeMetadata.
     * @return The TypeMetadata that corresponds to the given parameters and the configured MaxCharLength, MaxVarcharLength
     *             MaxWcharLength and MaxWvarcharLength.
     */
    protected TypeMetadata createStringMetadata(int type, long length) throws ErrorException {
        // Chooses the family by whether the type code is wide, then the lowest tier whose limit is
        // not below the length. The tests are strict, so a length equal to a limit stays in the
        // lower tier. Example, with a CHAR limit of 255 and a VARCHAR limit of 4000: 255 gives
        // CHAR, 256 gives VARCHAR, 4000 gives VARCHAR and 4001 gives LONGVARCHAR. The length only
        // picks the tier and is not passed into the created metadata.
        if (SqlTypes.getValueOf(type).isWChar()) {
            // Wide types are compared only against the wide limits, checked from the largest tier
            // down.
            if (m_coercionProperties.getMaxWvarcharLength() < length) {
                return TypeMetadata.createTypeMetadata(SqlTypes.SQL_WLONGVARCHAR.getSqlType());
            } else if (m_coercionProperties.getMaxWcharlength() < length) {
                return TypeMetadata.createTypeMetadata(SqlTypes.SQL_WVARCHAR.getSqlType());
            } else {
                return TypeMetadata.createTypeMetadata(SqlTypes.SQL_WCHAR.getSqlType());
            }
        } else {
            // Narrow, or non-wide, type codes use the CHAR and VARCHAR limits.
            if (m_coercionProperties.getMaxVarcharlength() < length) {
                return TypeMetadata.createTypeMetadata(Types.LONGVARCHAR);
            } else if (m_coercionProperties.getMaxCharLength() < length) {
                return TypeMetadata.createTypeMetadata(Types.VARCHAR);
            } else {
                return TypeMetadata.createTypeMetadata(Types.CHAR);
            }
        }
    }

    protected TypeMetadata createTimeMetadata() {
        try {
            return TypeMetadata.createTypeMetadata(Types.TIME);
        } catch (ErrorException e) {
            throw new AssertionError(e);
        }
    }

    protected TypeMetadata createTimestampMetadata() {
        try {
            return TypeMetadata.createTypeMetadata(Types.TIMESTAMP);
        } catch (ErrorException e) {
            throw new AssertionError(e);
        }
    }

    protected TypeMetadata createDateMetadata() {
        try {
            return TypeMetadata.createTypeMetadata(Types.DATE);
        } catch (ErrorException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A typed numeric argument keeps its own metadata. An unset parameter or a non-numeric
     * argument is declared DOUBLE.
     */
    protected TypeMetadata createNumericMetadata(IColumnInfo info) {
        if (ColumnType.PARAMETER_UNSET != info.getColumnType() && AEUtils.isTypeNumeric(info.getType())) {
            try {
                return MetadataUtilities.createTypeMetadata(info);
            } catch (ErrorException e) {
                throw new AssertionError(e);
            }
        }

        // If the IColumnInfo isn't typed because it's a parameter, just use DOUBLE
        return createDoubleMetadata();
    }

    /**
     * argNumber is 1-based, and the error carries the actual type code so the message can name the
     * rejected type.
     */
    private void validateTypeMetadata(SqlDataEngineContext context, String functionName, int argNumber, ScalarFunctionArgType expectedType, IColumnInfo actual) throws ErrorException {
        if (!isValidTypeMetadata(context, expectedType, actual.getType())) {
            throw SQLEngineExceptionFactory.invalidScalarFnArgumentTypeException(functionName, argNumber, actual.getType());
        }
    }

    /**
     * The count is checked before any types, so the loop never indexes past the end of either
     * list. Arguments are checked in order and the first one that fails throws. For example, if
     * the second expected type rejects a DATE, the call (VARCHAR, DATE) reports argument 2 and the
     * remaining arguments are not checked.
     */
    private void validateArgTypes(SqlDataEngineContext context, String functionName, List<ScalarFunctionArgType> expectedTypes, List<? extends IColumnInfo> actualArgs)
            throws ErrorException {
        if (expectedTypes.size() != actualArgs.size()) {
            throw SQLEngineExceptionFactory.invalidScalarFnArgumentCountException(functionName);
        } else {
            for (int i = 0; i < expectedTypes.size(); i++) {
                validateTypeMetadata(context, functionName, i + 1, expectedTypes.get(i), actualArgs.get(i));
            }
        }
    }
}
