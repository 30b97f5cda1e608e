package com.wellerix.sqlengine.dsiext.dataengine;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler.CoercionOperation;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Decides the result type of operations between two values.
 */
public interface ICoercionHandler
{
    /**
     * @param in_operation The operation.
     * @param in_left The left operand.
     * @param in_right The right operand.
     * @return The column describing the result of the operation.
     * @throws ErrorException If the types cannot be combined.
     */
    IColumn coerceColumns(CoercionOperation in_operation, IColumnInfo in_left, IColumnInfo in_right)
        throws ErrorException;

    /**
     * @return The common type of two compared values.
     * @throws ErrorException If the types cannot be compared.
     */
    IColumn coerceComparisonColumns(IColumnInfo in_left, IColumnInfo in_right) throws ErrorException;

    /**
     * @return The type of the concatenation of two values.
     * @throws ErrorException If the types cannot be concatenated.
     * @deprecated Concatenation results follow the string types of the operands.
     */
    @Deprecated
    IColumn coerceConcatColumns(IColumnInfo in_left, IColumnInfo in_right) throws ErrorException;

    /**
     * @return The common type of two values in a union.
     * @throws ErrorException If the types cannot be united.
     */
    IColumn coerceUnionColumns(IColumnInfo in_left, IColumnInfo in_right) throws ErrorException;
}
