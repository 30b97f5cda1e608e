package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A scalar subquery; children [query]. Its value is the query's single column.
 */
public class AEValueSubQuery extends AEValueExpr
{
    public AEValueSubQuery(AERelationalExpr in_query)
    {
        super(in_query);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        // Only column 0 of the query is used. The copy's name and label are set to "", so the
        // scalar value does not carry the inner column's name.
        setResultColumn(MetadataUtilities.copyColumn(((AERelationalExpr) getChild(0)).getColumn(0), ""));
    }
}
