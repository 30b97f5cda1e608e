package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * String concatenation (a || b).
 */
public class AEConcat extends AEBinaryValueExpr
{
    /**
     * Operands that already have a parent keep it, so a concatenation made from the operands of
     * a node in the tree (while translating) leaves that node their parent.
     *
     * @param in_handler Gives the result column.
     * @param in_left The left operand.
     * @param in_right The right operand.
     */
    public AEConcat(ICoercionHandler in_handler, AEValueExpr in_left, AEValueExpr in_right)
        throws ErrorException
    {
        // The parents are read here, before super runs, because the superclass constructor makes
        // this node the operands' parent. Java allows no code before super, so they are passed
        // through the private constructor.
        this(in_handler, in_left, in_right, in_left.getParent(), in_right.getParent());
    }

    private AEConcat(
        ICoercionHandler in_handler,
        AEValueExpr in_left,
        AEValueExpr in_right,
        IAENode in_leftParent,
        IAENode in_rightParent) throws ErrorException
    {
        super(in_left, in_right);
        // The earlier parent is restored. An operand that had no parent keeps this node as its
        // parent.
        if (null != in_leftParent)
        {
            in_left.setParent(in_leftParent);
        }
        if (null != in_rightParent)
        {
            in_right.setParent(in_rightParent);
        }
        concat(in_handler);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public void updateMetadata(SqlDataEngineContext in_context) throws ErrorException
    {
        concat(in_context.getCoercionHandler());
    }

    @SuppressWarnings("deprecation")
    private void concat(ICoercionHandler in_handler) throws ErrorException
    {
        // Unset parameters are typed VARCHAR so the concat handler sees character operands. A
        // parameter whose type was set by the application still reports that type.
        AEParameter.infer(getLeftOperand(), MetadataUtilities.createColumn(Types.VARCHAR));
        AEParameter.infer(getRightOperand(), MetadataUtilities.createColumn(Types.VARCHAR));
        setResultColumn(in_handler.coerceConcatColumns(
            getLeftOperand().getColumnInfo(), getRightOperand().getColumnInfo()));
    }
}
