package com.wellerix.sqlengine.aeprocessor.aetree;

import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the AE nodes: keeps the parent and the ordered children, and makes each added child's
 * parent this node.
 */
public abstract class AENode implements IAENode
{
    /**
     * Null until this node is added as a child. A node added under a second parent points only at
     * the last one.
     */
    private IAENode m_parent;

    private final List<IAENode> m_children = new ArrayList<IAENode>();

    /**
     * @param in_children The children, in order; null entries are skipped.
     */
    protected AENode(IAENode... in_children)
    {
        for (IAENode child : in_children)
        {
            if (null != child)
            {
                addChild(child);
            }
        }
    }

    /**
     * Setting the parent here keeps getParent in step with the child list. Nodes from the
     * constructor or addNode all pass through here or setChild.
     */
    protected void addChild(IAENode in_child)
    {
        m_children.add(in_child);
        in_child.setParent(this);
    }

    protected void setChild(int in_index, IAENode in_child)
    {
        m_children.set(in_index, in_child);
        in_child.setParent(this);
    }

    @Override
    public IAENode getParent()
    {
        return m_parent;
    }

    @Override
    public void setParent(IAENode in_parent)
    {
        m_parent = in_parent;
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        // Read-only view, so no one can remove children through the iterator behind this node's
        // back.
        return Collections.unmodifiableList(m_children).iterator();
    }

    @Override
    public IAENode getChild(int in_index)
    {
        return m_children.get(in_index);
    }

    /** @return The number of children. */
    public int getNumChildren()
    {
        return m_children.size();
    }

    @Override
    public String getLogString()
    {
        return getClass().getSimpleName();
    }

    /**
     * Recomputes the metadata this node derives from its children, which are already up to date.
     * Nothing by default.
     *
     * @param in_context The data engine context (coercion and scalar function handlers).
     */
    public void updateMetadata(SqlDataEngineContext in_context) throws ErrorException
    {
    }
}
