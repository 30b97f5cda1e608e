/*
 * Extends the metadata coercion handler so that, when asked at construction, operand-type pairs
 * under particular operators get result types taken from the driver-wide table
 * HiveJDBCCommonDriver.s_typeCoercionMapping. The constructor stores the logger and then calls
 * initializeCustomTypeRanking. That method walks the table in order, turns each entry's CoercionOp
 * into the base class's CoercionOperation through getCoercionOperation, and passes left, right and
 * target types to overrideCoercionType. Reversible entries are applied a second time with the
 * operands swapped.
 */
package com.wellerix.hivecommon.dataengine;

import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.model.TypeCoercionMap;
import com.wellerix.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;

public class 
HiveJDBCCoercionHandler
    extends AEMetadataCoercionHandler
{
    /**
     * Operator kinds a TypeCoercionMap entry can name. All but OP_CONCAT and OP_LIKE map to a
     * base-class CoercionOperation.
     */
    public enum 
        CoercionOp
    {
        OP_COMPARISON,
        OP_CONCAT,
        OP_IN,
        OP_LIKE,
        OP_UNION,
        OP_DIVISION,
        OP_MINUS,
        OP_PLUS,
        OP_MULTIPLICATION
    };
    private ILogger m_logger;

    public
    HiveJDBCCoercionHandler(
        boolean useCustomRank,
        ILogger logger)
    {
        LogUtilities.logFunctionEntrance(logger, useCustomRank);
        // This must be set before the next call, because initializeCustomTypeRanking logs through
        // m_logger.
        m_logger = logger;
        initializeCustomTypeRanking(useCustomRank);
    }

    private AEMetadataCoercionHandler.CoercionOperation
    getCoercionOperation(
        CoercionOp op)
    {
        switch (op)
        {
            case OP_COMPARISON:        return AEMetadataCoercionHandler.CoercionOperation.COMPARISON;
            case OP_IN:                return AEMetadataCoercionHandler.CoercionOperation.IN;
            case OP_MINUS:             return AEMetadataCoercionHandler.CoercionOperation.MINUS;
            case OP_MULTIPLICATION:    return AEMetadataCoercionHandler.CoercionOperation.MULTIPLICATION;
            case OP_PLUS:              return AEMetadataCoercionHandler.CoercionOperation.PLUS;
            case OP_DIVISION:          return AEMetadataCoercionHandler.CoercionOperation.DIVISION;
            case OP_UNION:             return AEMetadataCoercionHandler.CoercionOperation.UNION;
            case OP_CONCAT:            // not supported
            case OP_LIKE:              // not supported
            // Returning null makes initializeCustomTypeRanking skip the entry silently, with no
            // warning logged.
            default:                   return null;
        }
    }

    private void
    initializeCustomTypeRanking(
        boolean useCustomRank)
    {
        LogUtilities.logFunctionEntrance(m_logger, useCustomRank);

        if (useCustomRank)
        {
            TypeCoercionMap[] map = HiveJDBCCommonDriver.s_typeCoercionMapping;
            // With useCustomRank false or a null table, no overrides are made and the base class's
            // ranking stands.
            if (null != map)
            {
                for (int i = 0; i < map.length; i++)
                {
                    // The try sits inside the loop, so a failing entry, such as a null element at
                    // position i, is logged with its index and the remaining entries are still
                    // applied.
                    try
                    {
                        final TypeCoercionMap tcm = map[i];
                        final AEMetadataCoercionHandler.CoercionOperation op =
                                getCoercionOperation(tcm.getCoercionOp());

                        if (null != op)
                        {
                            overrideCoercionType(
                                    op,
                                    tcm.getLeftType(),
                                    tcm.getRightType(),
                                    tcm.getTargetType());
                            // For example, an entry with left A, right B and target T that is
                            // reversible yields two overrides: (A,B) to T and (B,A) to T.
                            if (tcm.isReversible())
                            {
                                overrideCoercionType(
                                        op,
                                        tcm.getRightType(),
                                        tcm.getLeftType(),
                                        tcm.getTargetType());
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A failed custom rank override is logged and skipped.
                        LogUtilities.logWarning("Custom coercion override failure ignored at position: " +
                            i + " with error: " + (null == e ? "Unknown" : e.getMessage()), m_logger);
                    }
                }
            }
        }
    }


} // HiveJDBCCoercionHandler
