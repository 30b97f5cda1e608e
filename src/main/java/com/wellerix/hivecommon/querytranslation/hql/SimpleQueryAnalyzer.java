package com.wellerix.hivecommon.querytranslation.hql;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEDistinct;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESort;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETop;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AERename;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;

import java.util.Iterator;

/**
 * Tells whether a query's result columns are exactly table columns, so that the engine's own
 * column metadata can describe the result without running the query.
 */
public final class SimpleQueryAnalyzer
{
    /**
     * @param in_statements the statements built from the SQL text.
     * @return true for a single query selecting plain (possibly renamed) columns of one table,
     *         optionally filtered, sorted, limited or distinct.
     */
    public static boolean isSimpleQuery(AEStatements in_statements)
    {
        Iterator<IAEStatement> iterator = in_statements.getStatementItr();
        // An empty statement list is not simple, and neither is a list of more than one statement.
        if (!iterator.hasNext())
        {
            return false;
        }
        IAEStatement statement = iterator.next();
        if (iterator.hasNext() || !(statement instanceof AEQuery))
        {
            return false;
        }
        IAENode node = statement.getChild(0);
        // Any number of TOP, sort and DISTINCT layers are peeled off, in any order.
        while (node instanceof AETop || node instanceof AESort || node instanceof AEDistinct)
        {
            node = node.getChild(0);
        }
        if (!(node instanceof AEProject))
        {
            return false;
        }
        IAENode source = ((AEProject)node).getOperand();
        // One filter directly over the table is allowed. A join, a nested projection or a second
        // filter leaves a non-table, so the query is not simple.
        if (source instanceof AESelect)
        {
            source = ((AESelect)source).getOperand();
        }
        if (!(source instanceof AETable))
        {
            return false;
        }
        // An empty projection list passes the loop and counts as simple.
        AEValueExprList list = ((AEProject)node).getProjectionList();
        for (int i = 0; i < list.getNumChildren(); i++)
        {
            IAENode item = list.getChild(i);
            // Only one rename is looked through, so an alias of a plain column passes while an
            // alias of an expression fails.
            if (item instanceof AERename)
            {
                item = ((AERename)item).getOperand();
            }
            if (!(item instanceof AEColumnReference))
            {
                return false;
            }
        }
        return true;
    }
}
