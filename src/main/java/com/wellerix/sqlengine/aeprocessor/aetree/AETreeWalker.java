package com.wellerix.sqlengine.aeprocessor.aetree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the nodes below a root depth-first in pre-order (a parent before its children, children
 * in their order). The root itself is not returned.
 */
public class AETreeWalker implements Iterator<IAENode>
{
    /**
     * One child iterator per open level. The top is the deepest level still being walked.
     */
    private final Deque<Iterator<IAENode>> m_stack = new ArrayDeque<Iterator<IAENode>>();

    /**
     * @param in_root The node whose descendants are walked.
     */
    public AETreeWalker(IAENode in_root)
    {
        // Pushing the root's children rather than the root is why the root itself is never
        // returned.
        m_stack.push(in_root.getChildItr());
    }

    @Override
    public boolean hasNext()
    {
        // Drops exhausted levels. Repeated calls without next() leave the stack as it is.
        while (!m_stack.isEmpty() && !m_stack.peek().hasNext())
        {
            m_stack.pop();
        }
        return !m_stack.isEmpty();
    }

    @Override
    public IAENode next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        IAENode node = m_stack.peek().next();
        // The node's children go on top before it is returned, so the next call descends into them
        // first, giving pre-order.
        m_stack.push(node.getChildItr());
        return node;
    }
}
