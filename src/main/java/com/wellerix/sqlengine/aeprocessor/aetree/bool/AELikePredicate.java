package com.wellerix.sqlengine.aeprocessor.aetree.bool;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * value LIKE pattern [ESCAPE char]; children [value, pattern, escape?].
 */
public class AELikePredicate extends AEBooleanExpr
{
    /**
     * @param in_escapeChar The escape character, or null without ESCAPE.
     */
    public AELikePredicate(AEValueExpr in_left, AEValueExpr in_right, AEValueExpr in_escapeChar)
    {
        // hasEscapeChar counts children, so this relies on a null escape not being kept as a
        // child. Without ESCAPE the node then has exactly two.
        super(in_left, in_right, in_escapeChar);
    }

    /**
     * @return The tested value.
     */
    public AEValueExpr getLeftOperand()
    {
        return (AEValueExpr) getChild(0);
    }

    /**
     * @return The pattern.
     */
    public AEValueExpr getRightOperand()
    {
        return (AEValueExpr) getChild(1);
    }

    /**
     * @return True if an ESCAPE character is given.
     */
    public boolean hasEscapeChar()
    {
        // Value and pattern are always children 0 and 1, so a third child can only be the escape.
        return 3 == getNumChildren();
    }

    /**
     * @return The ESCAPE character expression, or null.
     */
    public AEValueExpr getEscapeChar()
    {
        return hasEscapeChar() ? (AEValueExpr) getChild(2) : null;
    }

    /**
     * Unset parameters are typed VARCHAR.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        // The loop includes the escape when it is present, so a parameter in any of the three
        // positions is typed VARCHAR.
        for (int i = 0; i < getNumChildren(); i++)
        {
            AEParameter.infer((AEValueExpr) getChild(i), MetadataUtilities.createColumn(Types.VARCHAR));
        }
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
