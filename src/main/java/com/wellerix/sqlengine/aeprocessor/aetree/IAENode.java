package com.wellerix.sqlengine.aeprocessor.aetree;

import com.wellerix.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A node of the algebraic expression (AE) tree.
 */
public interface IAENode
{
    /**
     * @return The parent node, or null at the root statement.
     */
    IAENode getParent();

    /**
     * @param in_parent The new parent node.
     */
    void setParent(IAENode in_parent);

    /**
     * @return The children in their fixed order.
     */
    Iterator<IAENode> getChildItr();

    /**
     * @param in_index 0-based child index.
     * @return The child at that index.
     */
    IAENode getChild(int in_index);

    /**
     * Double dispatch to the visit method for this node's own type.
     */
    <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException;

    /**
     * @return A short description of the node for messages.
     */
    String getLogString();
}
