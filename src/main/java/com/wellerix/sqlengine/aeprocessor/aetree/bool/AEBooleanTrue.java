package com.wellerix.sqlengine.aeprocessor.aetree.bool;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

/**
 * "No condition", for UPDATE and DELETE without WHERE. Never translated.
 */
public class AEBooleanTrue extends AEBooleanExpr
{
    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        // It has no visit method of its own and no children.
        return in_visitor.defaultVisit(this);
    }
}
