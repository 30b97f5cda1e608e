package com.wellerix.hivecommon.querytranslation.hql;

import com.wellerix.sqlengine.aeprocessor.aetree.AETreeWalker;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives each table without a correlation name an alias (T1, T2, ...) that no correlation name of
 * the tree uses, so that every column can be qualified.
 */
public class TableAliasGenerator
{
    private final HashMap<AENamedRelationalExpr, String> m_aliases =
            new HashMap<AENamedRelationalExpr, String>();

    /**
     * @param root the query or projection whose tables get aliases.
     */
    public TableAliasGenerator(IAENode root)
    {
        Set<String> used = new HashSet<String>();
        List<AETable> unnamed = new ArrayList<AETable>();
        AETreeWalker walker = new AETreeWalker(root);
        while (walker.hasNext())
        {
            IAENode node = walker.next();
            if (node instanceof AENamedRelationalExpr
                    && ((AENamedRelationalExpr)node).hasCorrelationName())
            {
                // Names are upper-cased so that a correlation name t1 also reserves T1.
                used.add(((AENamedRelationalExpr)node).getCorrelationName().toUpperCase());
            }
            else if (node instanceof AETable)
            {
                // Only tables without a correlation name get an alias. A named table only reserves
                // its name.
                unnamed.add((AETable)node);
            }
        }
        // Aliases are numbered in the walker's visiting order.
        int next = 1;
        for (AETable table : unnamed)
        {
            // Any T-number already in use is skipped. For example, with t2 taken, two unnamed
            // tables get T1 and T3.
            while (used.contains("T" + next))
            {
                next++;
            }
            m_aliases.put(table, "T" + next++);
        }
    }

    /**
     * @return the alias of each table without a correlation name; never null.
     */
    public HashMap<AENamedRelationalExpr, String> getGeneratedTableAlias()
    {
        // The map itself is returned, not a copy, so changes by the caller alter this generator's
        // aliases.
        return m_aliases;
    }
}
