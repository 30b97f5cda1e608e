package com.wellerix.sqlengine.aeprocessor.aebuilder;

import com.wellerix.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.utilities.SQLEngineMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables and subqueries of one FROM clause, for resolving column names; unresolved names are
 * looked up in the enclosing query's scope (correlation).
 */
final class AEScope
{
    /**
     * The chain of parents is walked outward by resolve; the outermost scope has a null parent.
     */
    private final AEScope m_parent;

    private final List<AENamedRelationalExpr> m_relations = new ArrayList<AENamedRelationalExpr>();

    /**
     * @param in_parent The enclosing query's scope, or null.
     */
    AEScope(AEScope in_parent)
    {
        m_parent = in_parent;
    }

    void add(AENamedRelationalExpr in_relation)
    {
        m_relations.add(in_relation);
    }

    /**
     * @return The relations of this FROM clause in order.
     */
    List<AENamedRelationalExpr> getRelations()
    {
        // This is the live internal list, so later additions show through and changes by callers
        // affect resolution.
        return m_relations;
    }

    /**
     * @return True if the relation belongs to this FROM clause (not an enclosing one).
     */
    boolean isLocal(AENamedRelationalExpr in_relation)
    {
        return m_relations.contains(in_relation);
    }

    /**
     * @param in_schema The schema qualifier, or null.
     * @param in_table The table qualifier: a correlation name, or the name of a table without one.
     * @return The matching relation of this FROM clause.
     */
    AENamedRelationalExpr findRelation(String in_schema, String in_table) throws ErrorException
    {
        // The first match wins. Unlike resolve, two relations matching the same qualifier are not
        // reported.
        for (AENamedRelationalExpr relation : m_relations)
        {
            if (matches(relation, in_schema, in_table))
            {
                return relation;
            }
        }
        throw new SQLEngineException(SQLEngineMessageKey.TABLE_NOT_FOUND.name(), in_table);
    }

    /**
     * Resolves a column in this scope, then in the enclosing ones.
     *
     * @param in_schema The schema qualifier, or null.
     * @param in_table The table qualifier, or null.
     * @param in_column The column name.
     * @return A reference to the column.
     * @throws ErrorException If no or more than one column of the nearest scope matches.
     */
    AEColumnReference resolve(String in_schema, String in_table, String in_column) throws ErrorException
    {
        // The nearest scope with any match wins, so an inner column hides an outer one of the same
        // name. Ambiguity is reported only within one scope.
        for (AEScope scope = this; null != scope; scope = scope.m_parent)
        {
            AEColumnReference found = null;
            for (AENamedRelationalExpr relation : scope.m_relations)
            {
                // An unqualified column is looked for in every relation. A qualified one only in
                // relations whose qualifier matches.
                int index = (null == in_table || matches(relation, in_schema, in_table)) ?
                    indexOf(relation, in_column) : -1;
                if (0 <= index)
                {
                    if (null != found)
                    {
                        throw new SQLEngineException(SQLEngineMessageKey.AMBIGUOUS_COLUMN.name(), in_column);
                    }
                    found = new AEColumnReference(relation, index);
                }
            }
            if (null != found)
            {
                return found;
            }
        }
        throw new SQLEngineException(SQLEngineMessageKey.COLUMN_NOT_FOUND.name(), in_column);
    }

    /**
     * @return The 0-based index of the named column in the relation, or -1.
     */
    static int indexOf(AENamedRelationalExpr in_relation, String in_column)
    {
        for (int i = 0; i < in_relation.getColumnCount(); i++)
        {
            // Matching is case-insensitive, and the first column with the name wins.
            if (in_column.equalsIgnoreCase(in_relation.getColumn(i).getName()))
            {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(AENamedRelationalExpr in_relation, String in_schema, String in_table)
    {
        // A relation with a correlation name is reachable only by that name and never with a
        // schema. Without one, only a table matches, by table name and an optional schema.
        if (in_relation.hasCorrelationName())
        {
            return null == in_schema && in_table.equalsIgnoreCase(in_relation.getCorrelationName());
        }
        return in_relation instanceof AETable &&
            in_table.equalsIgnoreCase(in_relation.getQTableName().getTableName()) &&
            (null == in_schema || in_schema.equalsIgnoreCase(in_relation.getQTableName().getSchemaName()));
    }
}
