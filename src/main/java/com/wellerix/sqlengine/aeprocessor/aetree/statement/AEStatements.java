package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The statements of one prepared text, in order, with the context their metadata is computed in.
 */
public class AEStatements
{
    /**
     * Insertion order is kept, and getStatementItr and reprocessMetadata both walk the statements
     * in the order they were added.
     */
    private final List<IAEStatement> m_statements = new ArrayList<IAEStatement>();

    private final SqlDataEngineContext m_context;

    /**
     * @param in_context The data engine context of the prepare.
     */
    public AEStatements(SqlDataEngineContext in_context)
    {
        m_context = in_context;
    }

    /**
     * Appends a statement.
     */
    public void addStatement(IAEStatement in_statement)
    {
        m_statements.add(in_statement);
    }

    /**
     * @return The statements in order.
     */
    public Iterator<IAEStatement> getStatementItr()
    {
        return m_statements.iterator();
    }

    /**
     * Recomputes the derived metadata of every node, children first (e.g. after
     * AEParameter.setColumn).
     */
    public void reprocessMetadata() throws ErrorException
    {
        for (IAEStatement statement : m_statements)
        {
            reprocess(statement);
        }
    }

    /**
     * Every node reached is cast to AENode, so each child returned by getChildItr must be one. The
     * recursion is as deep as the tree.
     */
    private void reprocess(IAENode in_node) throws ErrorException
    {
        // Children are updated before their parent because a parent's metadata is computed from
        // its children's columns. For example, AEAdd coerces its operands' types.
        for (Iterator<IAENode> children = in_node.getChildItr(); children.hasNext(); )
        {
            reprocess(children.next());
        }
        ((AENode) in_node).updateMetadata(m_context);
    }
}
