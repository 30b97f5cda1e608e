package com.wellerix.sqlengine.aeprocessor.aetree;

import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEExistsPredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AENot;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEAggregate;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AECrossJoin;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEDistinct;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESort;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETop;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEUnion;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEDropTable;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AESetClause;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AESetClauseList;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEAdd;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEConcat;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AECountStarAggrFn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEDivide;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEGeneralAggrFn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEMultiply;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AENegate;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AENull;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AERename;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESearchedCase;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESearchedWhenClause;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESimpleCase;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESimpleWhenClause;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AESubtract;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueSubQuery;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Visitor whose visit methods all fall back to {@link #defaultVisit(IAENode)}.
 */
public abstract class AEDefaultVisitor<T> implements IAENodeVisitor<T>
{
    /**
     * Every visit overload only forwards the node unchanged to defaultVisit. A subclass overrides
     * just the node types it treats specially and gets one common path for the rest. Nothing here
     * touches a node's children; any walk into the tree is up to the subclass.
     */
    @Override
    public T visit(AEAnd in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEComparison in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEExistsPredicate in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEInPredicate in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AELikePredicate in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AENot in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AENullPredicate in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEOr in_node) throws ErrorException { return defaultVisit(in_node); }

    /**
     * Relation nodes, AESubQuery and AETable included, also go straight to defaultVisit. A
     * subclass that must look inside subqueries or tables has to override these or handle them in
     * defaultVisit.
     */
    @Override
    public T visit(AEAggregate in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AECrossJoin in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEDistinct in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEJoin in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEProject in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESelect in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESort in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESubQuery in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AETable in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AETableConstructor in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AETop in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEUnion in_node) throws ErrorException { return defaultVisit(in_node); }

    /**
     * Statement nodes follow the same rule: AEQuery and the data-changing statements reach
     * defaultVisit as whole nodes.
     */
    @Override
    public T visit(AEDelete in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEDropTable in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEInsert in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEQuery in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESetClause in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESetClauseList in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEUpdate in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEAdd in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEColumnReference in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEConcat in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AECountStarAggrFn in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEDivide in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEGeneralAggrFn in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AELiteral in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEMultiply in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AENegate in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AENull in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEParameter in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEProxyColumn in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AERename in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEScalarFn in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESearchedCase in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESearchedWhenClause in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESimpleCase in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESimpleWhenClause in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AESubtract in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEValueExprList in_node) throws ErrorException { return defaultVisit(in_node); }

    @Override
    public T visit(AEValueSubQuery in_node) throws ErrorException { return defaultVisit(in_node); }

    /**
     * This overload takes a list of any node kind, so all node lists share the one fallback.
     */
    @Override
    public T visit(AENodeList<? extends IAENode> in_node) throws ErrorException { return defaultVisit(in_node); }

    /**
     * Redeclared abstract so every concrete visitor must decide what happens to each node it does
     * not override. Since this class is abstract, a visit method later added to IAENodeVisitor
     * without a forwarder here must be written in every concrete subclass.
     */
    @Override
    public abstract T defaultVisit(IAENode in_node) throws ErrorException;
}
