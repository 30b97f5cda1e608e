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
 * Visitor over the AE tree: one visit method per node type that has its own translation.
 */
public interface IAENodeVisitor<T>
{
    /**
     * Predicates. A new node type with its own translation needs a method here, one in every
     * implementation, and an acceptVisitor in the node that calls it. Nodes without one, such as
     * AEBooleanTrue, go to defaultVisit.
     */
    T visit(AEAnd in_node) throws ErrorException;
    T visit(AEComparison in_node) throws ErrorException;
    T visit(AEExistsPredicate in_node) throws ErrorException;
    T visit(AEInPredicate in_node) throws ErrorException;
    T visit(AELikePredicate in_node) throws ErrorException;
    T visit(AENot in_node) throws ErrorException;
    T visit(AENullPredicate in_node) throws ErrorException;
    T visit(AEOr in_node) throws ErrorException;
    /**
     * Relational operators: nodes that yield rows, from base tables and table constructors up to
     * joins, sorts, TOP and UNION.
     */
    T visit(AEAggregate in_node) throws ErrorException;
    T visit(AECrossJoin in_node) throws ErrorException;
    T visit(AEDistinct in_node) throws ErrorException;
    T visit(AEJoin in_node) throws ErrorException;
    T visit(AEProject in_node) throws ErrorException;
    T visit(AESelect in_node) throws ErrorException;
    T visit(AESort in_node) throws ErrorException;
    T visit(AESubQuery in_node) throws ErrorException;
    T visit(AETable in_node) throws ErrorException;
    T visit(AETableConstructor in_node) throws ErrorException;
    T visit(AETop in_node) throws ErrorException;
    T visit(AEUnion in_node) throws ErrorException;
    /**
     * Statement roots and the parts of UPDATE's SET clause. Each SET clause and its list get their
     * own method.
     */
    T visit(AEDelete in_node) throws ErrorException;
    T visit(AEDropTable in_node) throws ErrorException;
    T visit(AEInsert in_node) throws ErrorException;
    T visit(AEQuery in_node) throws ErrorException;
    T visit(AESetClause in_node) throws ErrorException;
    T visit(AESetClauseList in_node) throws ErrorException;
    T visit(AEUpdate in_node) throws ErrorException;
    /**
     * Value expressions, including aggregate calls, CASE forms and value subqueries.
     */
    T visit(AEAdd in_node) throws ErrorException;
    T visit(AEColumnReference in_node) throws ErrorException;
    T visit(AEConcat in_node) throws ErrorException;
    T visit(AECountStarAggrFn in_node) throws ErrorException;
    T visit(AEDivide in_node) throws ErrorException;
    T visit(AEGeneralAggrFn in_node) throws ErrorException;
    T visit(AELiteral in_node) throws ErrorException;
    T visit(AEMultiply in_node) throws ErrorException;
    T visit(AENegate in_node) throws ErrorException;
    T visit(AENull in_node) throws ErrorException;
    T visit(AEParameter in_node) throws ErrorException;
    T visit(AEProxyColumn in_node) throws ErrorException;
    T visit(AERename in_node) throws ErrorException;
    T visit(AEScalarFn in_node) throws ErrorException;
    T visit(AESearchedCase in_node) throws ErrorException;
    /**
     * WHEN clauses are visited as nodes of their own, apart from the CASE node that holds them.
     */
    T visit(AESearchedWhenClause in_node) throws ErrorException;
    T visit(AESimpleCase in_node) throws ErrorException;
    T visit(AESimpleWhenClause in_node) throws ErrorException;
    T visit(AESubtract in_node) throws ErrorException;
    T visit(AEValueExprList in_node) throws ErrorException;
    T visit(AEValueSubQuery in_node) throws ErrorException;
    /**
     * Any list whose class does not override acceptVisitor lands here, since AENodeList passes
     * this under its static list type.
     */
    T visit(AENodeList<? extends IAENode> in_node) throws ErrorException;

    /**
     * Called for nodes without a visit method of their own.
     */
    T defaultVisit(IAENode in_node) throws ErrorException;
}
