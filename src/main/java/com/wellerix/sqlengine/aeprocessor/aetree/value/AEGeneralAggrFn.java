package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * An aggregate function over an expression, e.g. SUM(DISTINCT x); children [operand].
 */
public class AEGeneralAggrFn extends AEValueExpr
{
    /**
     * The aggregate functions; the constant names are the SQL names.
     */
    public enum AggrFnId
    {
        AVG, COUNT, MAX, MIN, SUM
    }

    /**
     * The set quantifier.
     */
    public enum SetQuantifier
    {
        ALL, DISTINCT
    }

    private final AggrFnId m_aggrFnId;

    private final SetQuantifier m_setQuantifier;

    public AEGeneralAggrFn(AggrFnId in_aggrFnId, SetQuantifier in_setQuantifier, AEValueExpr in_operand)
    {
        super(in_operand);
        m_aggrFnId = in_aggrFnId;
        m_setQuantifier = in_setQuantifier;
    }

    /**
     * @return The function.
     */
    public AggrFnId getAggrFnId()
    {
        return m_aggrFnId;
    }

    /**
     * @return ALL or DISTINCT.
     */
    public SetQuantifier getSetQuantifier()
    {
        return m_setQuantifier;
    }

    /**
     * @return The aggregated expression.
     */
    public AEValueExpr getOperand()
    {
        return (AEValueExpr) getChild(0);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    /**
     * COUNT is BIGINT; MIN and MAX keep the operand's type; SUM and AVG keep DECIMAL, SUM of an
     * integer type is BIGINT, anything else is DOUBLE.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        // The operand's metadata must already be current. reprocessMetadata ensures this by
        // updating children first.
        short type = getOperand().getTypeMetadata().getType();
        if (AggrFnId.COUNT == m_aggrFnId)
        {
            setResultColumn(MetadataUtilities.createColumn(Types.BIGINT));
        }
        else if (AggrFnId.MIN == m_aggrFnId || AggrFnId.MAX == m_aggrFnId || TypeUtilities.isExactNumericType(type))
        {
            // The result copies the operand's column with an empty name, so its type details carry
            // over.
            setResultColumn(MetadataUtilities.copyColumn(getOperand().getColumn(), ""));
        }
        else
        {
            // This branch covers AVG and SUM of non-exact types. AVG here is always DOUBLE, and
            // SUM over a DOUBLE column gives DOUBLE.
            boolean isInteger = AggrFnId.SUM == m_aggrFnId && TypeUtilities.isIntegerType(type);
            setResultColumn(MetadataUtilities.createColumn(isInteger ? Types.BIGINT : Types.DOUBLE));
        }
    }
}
