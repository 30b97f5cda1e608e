package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * DROP TABLE, for the visitors' overrides; the SQL-92 parser does not accept it, so it runs natively.
 */
public class AEDropTable extends AERowCountStatement
{
    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        // Has no children; it exists only so that visitors can dispatch on it.
        return in_visitor.visit(this);
    }
}
