package com.wellerix.sqlengine.aeprocessor.aetree;

import com.wellerix.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A list node; its children are the elements.
 */
public class AENodeList<T extends IAENode> extends AENode
{
    /**
     * Appends an element and makes this list its parent.
     */
    public void addNode(T in_node)
    {
        addChild(in_node);
    }

    /**
     * Replaces the element at the index and makes this list the new element's parent.
     */
    public void replaceNode(T in_node, int in_index)
    {
        setChild(in_index, in_node);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getChild(int in_index)
    {
        // The unchecked cast holds as long as elements enter only through addNode and replaceNode,
        // which take T.
        return (T) super.getChild(in_index);
    }

    /**
     * Raw, so callers may read the elements with the element type or as plain nodes.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Iterator getChildItr()
    {
        // This is still AENode's read-only view. The raw type only loosens the element type seen
        // by callers.
        return super.getChildItr();
    }

    @Override
    public <R> R acceptVisitor(IAENodeVisitor<R> in_visitor) throws ErrorException
    {
        // The overload is chosen from the static type AENodeList, so lists of every element type
        // reach the same visit method.
        return in_visitor.visit(this);
    }
}
