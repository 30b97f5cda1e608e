package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.support.exceptions.ErrorException;

/**
 * An omitted argument of a procedure call.
 */
public class PTDefaultParameterNode extends AbstractPTTerminalNode
{
    /**
     * Double dispatch: calls the visit overload that takes this class.
     */
    @Override
    public <T> T acceptVisitor(IPTVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
