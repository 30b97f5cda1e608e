/*
 * Holds one type coercion rule: an operation, the left and right operand type codes, the resulting
 * type code and a reversibility flag. All five are set once in the constructor and exposed only
 * through getters, so an instance never changes after it is built.
 */
package com.wellerix.hivecommon.model;

import com.wellerix.hivecommon.dataengine.HiveJDBCCoercionHandler;

public class TypeCoercionMap
{
    private HiveJDBCCoercionHandler.CoercionOp m_coercionOp;
    private int m_leftType;
    private int m_rightType;
    private int m_targetType;
    private boolean m_isReversible;

    /**
     * Takes the values exactly as given and does no checking, so a null operation or any int type
     * code is stored as is.
     */
    public TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp coercionOp, int leftType, int rightType, int targetType, boolean isReversible)
    {
        this.m_coercionOp = coercionOp;
        this.m_leftType = leftType;
        this.m_rightType = rightType;
        this.m_targetType = targetType;
        this.m_isReversible = isReversible;
    }

    public HiveJDBCCoercionHandler.CoercionOp getCoercionOp(){return m_coercionOp;}
    public int getLeftType(){return m_leftType;}
    public int getRightType(){return m_rightType;}
    public int getTargetType(){return m_targetType;}
    public boolean isReversible(){return m_isReversible;}
}
