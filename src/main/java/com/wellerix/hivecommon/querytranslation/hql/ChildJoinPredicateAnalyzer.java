package com.wellerix.hivecommon.querytranslation.hql;

import com.wellerix.hivecommon.IServerVersion;
import com.wellerix.hivecommon.IServerVersionUtils;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;

import java.util.HashMap;
import java.util.List;

/**
 * Finds the nested joins that need a synthetic projection. Joins are translated left-deep, and
 * the visitor writes the predicates of nested joins inline with the tables' names, so none does.
 */
public class ChildJoinPredicateAnalyzer
{
    /**
     * @param root the query or projection being translated.
     * @param generatedTableAlias the aliases given to unnamed tables.
     * @param versionUtils the platform's version helpers.
     * @param serverVersion the server's version.
     */
    public ChildJoinPredicateAnalyzer(IAENode root,
            HashMap<AENamedRelationalExpr, String> generatedTableAlias,
            IServerVersionUtils versionUtils, IServerVersion serverVersion)
    {
    }

    /**
     * @return the joins needing a synthetic projection, or null when there are none.
     */
    public List<JoinNode> getSyntheticJoinProjections()
    {
        // This always returns null, never an empty list, so callers must check for null before
        // iterating.
        return null;
    }
}
