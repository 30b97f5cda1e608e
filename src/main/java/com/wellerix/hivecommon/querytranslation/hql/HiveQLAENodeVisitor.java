/*
 * Translates an algebraic expression tree into HiveQL text: each visit returns the text for its
 * subtree, and parent visits join their children's strings. visit(AEQuery), or visit(AEProject)
 * under an INSERT, fills the table alias map and the join projection list before any table or
 * column reference is visited. Many boolean fields are shared state: a visit sets one before
 * visiting a child and clears it afterward, and column, NULL and parameter rendering depend on
 * which are set. ORDER BY and LIMIT can wrap a query in an outer SELECT over a generated subquery
 * name, whose select list comes from SelectNode records saved while visitProject walks the select
 * list. Parameters are written inline as literals, and in batch mode the VALUES rows of an INSERT
 * repeat once per execution context.
 */
package com.wellerix.hivecommon.querytranslation.hql;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.hivecommon.IServerVersion;
import com.wellerix.hivecommon.IServerVersionUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hivecommon.querytranslation.ScalarFunctionTranslator;
import com.wellerix.sqlengine.aeprocessor.AEQTableName;
import com.wellerix.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.AENodeList;
import com.wellerix.sqlengine.aeprocessor.aetree.AESortSpec;
import com.wellerix.sqlengine.aeprocessor.aetree.AETreeWalker;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanTrue;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AENot;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEAggregate;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AECrossJoin;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEDistinct;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESort;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETop;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEUnion;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEDelete;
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
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * Each overridden visit returns a HiveQL fragment for one node type. defaultVisit below throws a
 * "not supported" error carrying the node's log string.
 */
public class HiveQLAENodeVisitor extends AEDefaultVisitor<String>
{
	// Batch insert
	private ExecutionContexts m_batchparams;
	/**
	 * Set only by the batch constructor. When true, visit(AETableConstructor) expands VALUES once
	 * per context in m_batchparams, and visit(AEParameter) reads m_currentContext during that
	 * expansion.
	 */
	private boolean m_batchMode = false;
		
	/**
	 * Context for every parameter read outside batch VALUES expansion.
	 */
	private ExecutionContext m_params;
	private SqlQueryExecutor m_executor;
	private IServerVersion m_serverVersion;
	private IServerVersionUtils m_serverVersionUtils;
	/**
	 * Stays null until visit(AEQuery), or visit(AEProject) under an INSERT, fills it.
	 * visit(AEColumnReference) and visit(AETable) call containsKey on it outside DML targets, so
	 * one of those two visits must run first.
	 */
	private HashMap<AENamedRelationalExpr, String> m_generatedTableAlias;
	/**
	 * Result of the most recent SelectListAnalyzer. visit(AESort) and visit(AETop) also read it:
	 * when the list was replaced by *, they build no ORDER BY subquery.
	 */
	private boolean m_canReplaceListWithStar = false;
	/**
	 * Set by visit(AEDistinct) before its operand is visited. visit(AEProject) writes DISTINCT but
	 * leaves the flag set. visitProject and both subquery helpers clear it after writing DISTINCT,
	 * so the keyword goes on the outermost SELECT they build.
	 */
	private boolean m_hasDistinct = false;
	/**
	 * Each m_processing flag below is set by a visit around one child visit and cleared after it.
	 * Together they steer visit(AEColumnReference), buildQualifiedColumnName and
	 * saveFullColumnRef.
	 */
	private boolean m_processingGeneralAggrFn = false;
	private boolean m_processingNegateFn = false;
        /**
         * True only while visitProject visits the FROM source of the projection that is sorted.
         */
        private boolean m_processingOrderByFromClause = false;
        /**
         * True while visitProject visits the select list elements. saveFullColumnRef records a
         * SelectNode only while it is set.
         */
        private boolean m_processingOrderBySelectList = false;
        /**
         * Set by visit(AEProject) around its select list. While it is set, NULL and null
         * parameters render as CAST(NULL AS STRING) and join columns get an alias.
         */
        private boolean m_processingSelectList = false;
	/**
	 * Set by subqueryBuildHelperVersion13 around each sort item that is not an AERename. Join
	 * columns then render as their alias only, and concatenated columns as their combined name.
	 */
	private boolean m_processingOrderBySortList = false;
	/**
	 * Set by visit(AESort) while it writes its own sort list. saveFullColumnRef ignores calls
	 * while it is set, so sort items cannot overwrite the recorded select list slots.
	 */
	private boolean m_processingOrderByList = false;
	private boolean m_processingScalarFn = false;
	/**
	 * True while a subquery helper runs. buildQualifiedColumnName then stops reusing saved
	 * subquery names and writes plain qualified columns for the inner query.
	 */
	private boolean m_processingOrderBySubquery= false;
        /**
         * Set to true on entering visit(AESort). visit(AESort) and visit(AETop) require it before
         * they decide to build an ORDER BY subquery.
         */
        private boolean m_processingOrderNode = false;
	private boolean m_processingRename = false;
	/**
	 * Copied from OrderBySubqueryAnalyzer in visit(AESort) and visit(AETop). While true,
	 * visit(AEProject) skips the * replacement and column references take the join-column branch.
	 */
	private boolean m_isBuildSubQueryForOrderBy = false;
	/**
	 * Result of visit(AESort)'s wrapping decision. A following visit(AETop) reads it to append
	 * LIMIT to the already built text and then resets it.
	 */
	private boolean m_isBuildSubQueryForOrderByFromAESort = false;
	/**
	 * Set by visit(AETop). When an AESort is visited with it true, the sort visits its project
	 * plainly instead of through visitProject, and resets this flag.
	 */
	private boolean m_isBuildSubQueryForOrderByFromAETop = false;
        /**
         * Set by any visit(AEOr) and never reset in this class. Once set, even '=' comparisons
         * count as non-equality in visit(AEComparison)'s inner join check.
         */
        private boolean m_containORoperatorInJoin = false;
        /**
         * Last select list text built by visitProject or by a subquery helper.
         */
        private String m_currentSelectList = "";
	// Join
	private AEJoin.AEJoinType m_currentJoinType = null;
	/**
	 * TRIGGER when visit(AEJoin) starts and IGNORE once the join text is chosen. visit(AESubQuery)
	 * moves TRIGGER or IGNORE to IGNORE while the subquery is visited and back to TRIGGER at its
	 * end.
	 */
	private JoinState m_innerJoinState = JoinState.NULL;
	// Subquery
	private boolean m_hasSubquery = false;
	/**
	 * Holds "NULL" outside subqueries and "TRIGGER" after visit(AESubQuery) starts. visit(AEJoin)
	 * changes TRIGGER to "IGNORE", which AEComparison treats like "NULL".
	 */
	private String m_subqueryState = "NULL";
	// Extra where clause
	private boolean m_launchExtraWhereClause = false;
	
	// Column names tracked for ORDER BY subqueries
        private List<SelectNode> m_columnFullNameRefPersisting;
        /**
         * Both structures hold SelectNode records from saveFullColumnRef. The map keeps the latest
         * record for each select list slot; the persisting list keeps every record in save order
         * and is searched by buildQualifiedColumnName.
         */
        private HashMap<Integer, SelectNode> m_columnFullNameRef;
	/**
	 * Slot number that saveFullColumnRef writes to. visitProject sets it before visiting each
	 * select element.
	 */
	private int m_currentColumnNumber = 0;
        /**
         * Maps each target column index to its position in the INSERT column list, or to -1 when
         * the column is not listed. Null when no column list was given.
         */
        private HashMap<Integer,Integer> m_orderMap;
        /**
         * Null when ChildJoinPredicateAnalyzer found no join needing a synthetic projection.
         * Otherwise each JoinNode carries the join it wraps, its predicate columns and the wrapper
         * text.
         */
        private List<JoinNode> m_joinsForSyntheticProjection; 
        /**
         * Filled by visitProject with the output columns of the sorted projection and of its
         * operand. Matched by reference in buildQualifiedColumnName.
         */
        private List<IColumn> m_selectConcatColumnRef;
        
        // Some statement details
        private boolean m_processingInsertTable;
        /**
         * m_processingInsertValue is set by visit(AETableConstructor) and
         * m_processingInsertExpression by visit(AEInsert). Only while both are true does
         * visit(AEValueExprList) collect a row instead of writing a list.
         */
        private boolean m_processingInsertValue;
        private boolean m_processingInsertExpression;
        /**
         * INSERT target, kept so visit(AETableConstructor) can read each target column's type when
         * it writes a value.
         */
        private AETable m_dmlTargetTableMetadata; // to get datatypes 
        private boolean m_processingDeleteTable;
        private boolean m_processingUpdateTable;
        private boolean m_processingUpdateColumnSelection;
        /**
         * Each inner list is one VALUES row of translated literals, in query order. Reset at the
         * start of every visit(AETableConstructor).
         */
        private ArrayList<ArrayList<String>> m_insertValues;
        /**
         * Batch context of the VALUES copy being built; visit(AEParameter) reads it during that
         * expansion.
         */
        private ExecutionContext m_currentContext;

	/**
	 * Single execution form: every parameter is read from params.
	 */
	public HiveQLAENodeVisitor(ExecutionContext params, SqlQueryExecutor executor, IServerVersionUtils serverVersionUtils, IServerVersion serverVersion)
	{
		m_params = params;
		m_executor = executor;
		m_serverVersion = serverVersion;
        m_serverVersionUtils = serverVersionUtils;

        // saveFullColumnRef writes to both collections without a null check, so they are created
        // here rather than lazily.
        m_columnFullNameRef = new HashMap<Integer, SelectNode>();
        m_columnFullNameRefPersisting = new ArrayList<SelectNode>();
		m_generatedTableAlias = null;
	}
	
	/**
	 * Batch form. The VALUES of an INSERT are repeated once per context, and other parameters
	 * read m_params, the first context.
	 */
	public HiveQLAENodeVisitor(ExecutionContexts batchparams, SqlQueryExecutor executor, IServerVersionUtils serverVersionUtils, IServerVersion serverVersion)
	{
		m_batchparams = batchparams;
		// The batch must hold at least one context, because next() is called here without a
		// hasNext() check.
		m_params = batchparams.contextIterator().next();
		m_executor = executor;
		m_serverVersion = serverVersion;
        m_serverVersionUtils = serverVersionUtils;

        m_columnFullNameRef = new HashMap<Integer, SelectNode>();
        m_columnFullNameRefPersisting = new ArrayList<SelectNode>();
		m_generatedTableAlias = null;		
		m_batchMode = true;
	}
	
	/**
	 * Character typed addition is string concatenation and is rendered by visit(AEConcat). Other
	 * additions produce a parenthesised sum.
	 */
	@Override
	public String visit(AEAdd node) throws ErrorException
	{
		if(node.getTypeMetadata().isCharacterType()) {
			//CONCAT
		    return visit(new AEConcat(m_executor.getContext().getDataEngineContext().getCoercionHandler(),
		    		node.getLeftOperand(), 
		    		node.getRightOperand()));
		} else { 
			// ADD
	        StringBuilder stringBuilder = new StringBuilder();
	        // The parentheses keep precedence when the sum is nested, e.g. a + b under a multiply
	        // gives ((a + b) * c).
	        stringBuilder.append("(");
	        stringBuilder.append(node.getLeftOperand().acceptVisitor(this));
			stringBuilder.append(" + ");
	        stringBuilder.append(node.getRightOperand().acceptVisitor(this));
	        stringBuilder.append(")");
	        
	        //Save full column name;
	        SelectNode selectNode = new SelectNode(SelectType.CALCULATE, stringBuilder.toString(), 
	        		stringBuilder.toString(), 
	        		null, 
	        		node.getColumn());
	        // Saved as CALCULATE so an outer ORDER BY select list can name the whole expression.
	        // It takes effect only while visitProject records.
	        saveFullColumnRef(selectNode);
	        
	        return stringBuilder.toString();
		}
	}

	/**
	 * Writes the aggregation source, then a GROUP BY clause taken from the third child, e.g.
	 * `db`.`t` `t1` GROUP BY `t1`.`a`.
	 */
	@Override
	public String visit(AEAggregate node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder(node.getOperand().acceptVisitor(this));
		
		// With any child count other than three, no GROUP BY is written. The second child is
		// skipped and does not appear in the text.
		if(node.getNumChildren() == 3)
	    {
	        Iterator<IAENode> childItr = node.getChildItr();
	        childItr.next();
	        childItr.next(); // Ignored
	        stringBuilder.append(" GROUP BY " + (childItr.next().acceptVisitor(this)));
	    }
	    
	    return stringBuilder.toString();
	}
	
	/**
	 * Wraps the conjunction in "( " and " )". The first child must exist, because next() is called
	 * without a hasNext() check.
	 */
	@Override
	public String visit(AEAnd andNode) throws ErrorException
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("( ");

	    Iterator<IAENode> childItr = andNode.getChildItr();
	    stringBuilder.append(childItr.next().acceptVisitor(this)).append(" AND ");
	    
	    // n-way AND
	    while(childItr.hasNext())
	    {
	    	stringBuilder.append(childItr.next().acceptVisitor(this));
	    }
	    
	    stringBuilder.append(" )");

	    return stringBuilder.toString();
	}

	/**
	 * Resolves a column reference. The qualifier is chosen first: a bare name for UPDATE SET
	 * targets, the correlation name for DML, otherwise a generated alias if one exists. Join
	 * predicate columns may then be replaced by their JoinColumnNode names. Anything else is
	 * qualified by buildQualifiedColumnName, with fallbacks to the base table name and then to the
	 * bare backticked name.
	 */
	@Override
	public String visit(AEColumnReference node) throws ErrorException
	{
		IColumn currIColumn = null;
		SelectNode selectNode = null; 
		AENamedRelationalExpr nodeNamedRelationaExpr = node.getNamedRelationalExpr();
		
		String tableName = "";

		if(m_processingDeleteTable || m_processingUpdateTable)
		{
		    if (m_processingUpdateColumnSelection)
		    {
		        // Returns early, so an UPDATE SET column gets no qualifier and saves no
		        // SelectNode. This also covers column references on the right side of SET, since
		        // the flag covers the whole clause list.
		        return '`'+node.getName()+'`';
		    }
		    else
		    {
			tableName = nodeNamedRelationaExpr.getCorrelationName();
		    }
		}
		else
		{
		    // Generated aliases take priority over the correlation name outside DML. The map must
		    // already exist here.
		    if(m_generatedTableAlias.containsKey(nodeNamedRelationaExpr))
		    {
			    tableName = m_generatedTableAlias.get(nodeNamedRelationaExpr);
		    } 
		    else
		    {
			tableName = nodeNamedRelationaExpr.getCorrelationName();
		    }
		}
		
		// The base column is compared with JoinColumnNode.getColumn by reference (==), not by
		// name.
		currIColumn = nodeNamedRelationaExpr.getBaseColumn(node.getColumnNum());
		
		/**
		 * Only processes join columns under specific conditions 
		 */
		if (  !(null != m_joinsForSyntheticProjection) || m_processingOrderByList || m_processingSelectList ||  m_isBuildSubQueryForOrderBy)
		{
			// This branch is taken when there are no synthetic joins or when the reference is in a
			// select list, a sort list or an ORDER BY subquery. Otherwise the predicate branch
			// further down is used. In a select list, a matching join column renders as its
			// reference name followed by an alias.
			if (null != m_joinsForSyntheticProjection && m_processingSelectList)
			{
				Iterator<JoinNode> iter2 = m_joinsForSyntheticProjection.iterator();
				while(iter2.hasNext())
				{
				    JoinNode n = iter2.next();

				    Iterator<JoinColumnNode> iter3 = n.getPredicateColumns().iterator();

				    while(iter3.hasNext()) // go through each join
				    {
						JoinColumnNode colNode = iter3.next(); 
				        if(colNode.getColumn() == currIColumn)  // add the join column
				        {
							if(!m_processingOrderBySelectList && !m_processingSelectList)
							{
							        selectNode = new SelectNode(SelectType.NORMAL, colNode.getColumnReferenceName(), colNode.getColumnReferenceName(), node, node.getColumn());
							        saveFullColumnRef(selectNode);
							        return colNode.getColumnReferenceName();
							}
							else
							{
								StringBuilder colnameb = new StringBuilder();
								colnameb.append(colNode.getColumnReferenceName());
		
								// The alias is the reference name with backticks and dots turned
								// into underscores, e.g. `j1`.`id` becomes _j1___id_, which is
								// then passed through supportsBackTickedAliases.
								String colname = colNode.getColumnReferenceName().replace('`','_').replace('.', '_');
								String selectNodeName = "`"+colname+"`";
								selectNode = new SelectNode(SelectType.NORMAL, selectNodeName, colnameb.toString(), node, node.getColumn());
								saveFullColumnRef(selectNode);
								// The alias is appended only when the server version supports
								// aliasing in scalar functions. The saved SelectNode carries the
								// alias either way, so the outer select list can name it.
								if(m_serverVersionUtils.supportsAliasingInScalarFun(m_serverVersion))
								{
									colnameb.append(" ").append(m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, colname));
									colnameb.append("");
								}
								return colnameb.toString();
							}
				        }
				    }
				}
			}
            else if (null != m_joinsForSyntheticProjection)
            {
                // Outside the select list, each synthetic join is considered only when the nearest
                // relational ancestor of this reference is not that join's own child.
                Iterator<JoinNode> iter2 = m_joinsForSyntheticProjection.iterator();
                while(iter2.hasNext())
                {
                    JoinNode n = iter2.next();
                    
                    // need to determine if i should bother
                    IAENode current = node.getParent();
                    
                    // The walk climbs parents until it meets an AERelationalExpr. It also stops
                    // when the current node has no parent, and keepGoing then stays false, so that
                    // join is skipped.
                    boolean keepGoing;
                    keepGoing = false;
                    do {
                        if (current instanceof AERelationalExpr)
                        {
                            // Found the relation owning this column; only look at
                            // the join columns when it is not this join's own child
                            keepGoing = (current != n.getChild());
                            break;
                        }
                        current = current.getParent();
                    }
                    while (null != current.getParent());
                    
                    if (!keepGoing)
                        continue;

                    Iterator<JoinColumnNode> iter3 = n.getPredicateColumns().iterator();

                    while(iter3.hasNext()) // go through each join
                    {
						JoinColumnNode colNode = iter3.next(); 
				        if(colNode.getColumn() == currIColumn)  // add the join column
				        {
							// In the ORDER BY select list, a join column is written as its
							// reference name followed by its underscore alias and a trailing
							// space, and the alias is saved for the outer select.
							if(m_processingOrderBySelectList )
							{
								StringBuilder colnameb = new StringBuilder();
								colnameb.append(colNode.getColumnReferenceName());
								String colname = colNode.getColumnReferenceName().replace('`','_').replace('.', '_');
								String selectNodeName = "`"+colname+"`";
								selectNode = new SelectNode(SelectType.NORMAL, selectNodeName, colnameb.toString(), node, node.getColumn());
								saveFullColumnRef(selectNode);
								colnameb.append(" ").append(m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, colname)).append(" ");
								return colnameb.toString();
							}
							else if(m_processingOrderBySortList)
							{
							// In the ORDER BY sort list only the padded alias is written, e.g. "
							// _j1___id_ ", so the sort refers to the column named in the select
							// list.
							StringBuilder colnameb = new StringBuilder();
							String colname = colNode.getColumnReferenceName().replace('`','_').replace('.', '_');
							colnameb.append(" ").append(m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, colname)).append(" ");
							return colnameb.toString();
							}
							else
							{
							// In every other context outside the select list, the plain reference
							// name of the join column is used.
							selectNode = new SelectNode(SelectType.NORMAL, colNode.getColumnReferenceName(), colNode.getColumnReferenceName(), node, node.getColumn());
	                                        saveFullColumnRef(selectNode);
	                                        return colNode.getColumnReferenceName();
							}
				        }
				    }
                }
            }
		}
		// Join predicate columns used in a join condition or in a filter over a join
		else
		{
			// Predicate context: a synthetic join is in use, and the reference is outside select
			// lists, sort lists and ORDER BY subquery mode.
			if ( !m_processingOrderByList && !m_processingSelectList &&  !m_isBuildSubQueryForOrderBy)
			{
                Iterator<JoinNode> iter2 = m_joinsForSyntheticProjection.iterator();
                while(iter2.hasNext())
                {
                    JoinNode n = iter2.next();
                    // Only a reference whose parent is an AEValueExprList under an AEComparison is
                    // replaced. The comparison's parent then decides: an AEJoin that is the
                    // JoinNode's parent means a join condition.
                    if (null != node.getParent() && node.getParent() instanceof AEValueExprList 
                            && null != node.getParent().getParent() && node.getParent().getParent() instanceof AEComparison)
                    {
                        if(null != node.getParent().getParent().getParent() && node.getParent().getParent().getParent() instanceof AEJoin &&
                                node.getParent().getParent().getParent() == n.getParent())
                        {
                            Iterator<JoinColumnNode> iter3 = n.getPredicateColumns().iterator();
    
                            while(iter3.hasNext()) // go through each join
                            {
						JoinColumnNode colNode = iter3.next(); 
					        if(colNode.getColumn() == currIColumn)  // add the join column
					        {
                                    selectNode = new SelectNode(SelectType.NORMAL, colNode.getColumnReferenceName(), colNode.getColumnReferenceName(), node, node.getColumn());
                                    saveFullColumnRef(selectNode);
                                    return colNode.getColumnReferenceName();
                                }
                            }
                        }
                        else if(null != node.getParent().getParent().getParent() && node.getParent().getParent().getParent() instanceof AESelect && 
                                null != ((AESelect)node.getParent().getParent().getParent()).getOperand() && ((AESelect)node.getParent().getParent().getParent()).getOperand() == n.getParent())
                        {
                            // A comparison under an AESelect whose operand is the JoinNode's
                            // parent is a filter over the joined result, and it uses the same
                            // reference names.
                            Iterator<JoinColumnNode> iter3 = n.getPredicateColumns().iterator();
    
                            while(iter3.hasNext()) // go through each join
                            {
				JoinColumnNode colNode = iter3.next(); 
			        if(colNode.getColumn() == currIColumn)  // add the join column
			        {
                                    selectNode = new SelectNode(SelectType.NORMAL, colNode.getColumnReferenceName(), colNode.getColumnReferenceName(), node, node.getColumn());
                                    saveFullColumnRef(selectNode);
                                    return colNode.getColumnReferenceName();
                                }
                            }
                        }
                    }
                }
			}
		}
		
		// No join substitution applied: the column is qualified with the alias or correlation name
		// chosen above.
		if(tableName.length() > 0)
		{
			return buildQualifiedColumnName(node, tableName);
		}

		// Without an alias or correlation name, the base table name qualifies the column. When
		// that is also empty, only the backticked column name is returned, e.g. `price`.
		tableName = node.getNamedRelationalExpr().getQTableName().getTableName();
		if(tableName.length() > 0)
		{
			return buildQualifiedColumnName(node, tableName);
		}
		
		return "`" + node.getName() + "`";
	}

	/**
	 * Writes left operand, operator text and right operand with no spaces between them, e.g.
	 * `t1`.`a`=5 when the operator prints as "=".
	 */
	@Override
	public String visit(AEComparison comparisonNode) throws ErrorException
	{	
		StringBuilder stringBuilder = new StringBuilder();
		
		Iterator<IAENode> childItr = comparisonNode.getChildItr();
		// ComparisonOp is a virtual node and does not have it's own independant string generation
		// So, just combine result strings

                if(null != comparisonNode.getComparisonOp() && 
                        (!comparisonNode.getComparisonOp().toString().equalsIgnoreCase("=") || m_containORoperatorInJoin) 
                        && m_currentJoinType == AEJoin.AEJoinType.INNER_JOIN) {
                    // The extra-WHERE decision is made before the operands are visited. It becomes
                    // true only inside an INNER JOIN's processing with state TRIGGER and no active
                    // subquery, and any other case resets it to false. When true, AEJoin writes
                    // CROSS JOIN ... WHERE, and AESelect continues that WHERE with AND.
                    if(JoinState.TRIGGER == m_innerJoinState && !m_subqueryState.equals("TRIGGER"))
                        m_launchExtraWhereClause = true;
                    else if(m_subqueryState.equals("TRIGGER") && JoinState.TRIGGER != m_innerJoinState)
                        m_launchExtraWhereClause = false;
                    else
                        m_launchExtraWhereClause = false;
                }
                
		// The operands are visited left then right, so any SelectNode records they save keep that
		// order.
		String leftOperand = childItr.next().acceptVisitor(this);
		String rightOperand = childItr.next().acceptVisitor(this);
		stringBuilder.append((leftOperand) + comparisonNode.getComparisonOp() + (rightOperand));
		
	    return stringBuilder.toString();
	}

	/**
	 * Turns a tree of AEConcat nodes into one flat CONCAT(...) call, using explicit stacks instead
	 * of recursion into nested concatenations.
	 */
	@Override
	public String visit(AEConcat concatNode) throws ErrorException
	{
	    StringBuilder concatFnBuilder = new StringBuilder();
	    String leftOperand, rightOperand;
	    concatFnBuilder.append("CONCAT(");
	    if(concatNode.getLeftOperand() instanceof AEConcat)
	    {
	    	AEConcat childConcatNode = null;
	    	AEValueExpr operandNode = null;
	    	// The right child is pushed before the left so the left pops first, which keeps
	    	// argument order. For CONCAT(CONCAT(a, b), c) the stack holds b, a; a and b are popped
	    	// in turn, and the result is CONCAT(a, b, c).
	    	Stack<AEValueExpr> concatNodeStack = new Stack<AEValueExpr>();
	    	boolean firstToken = true;
	    	childConcatNode = (AEConcat)concatNode.getLeftOperand();
	    	concatNodeStack.push(childConcatNode.getRightOperand());
	    	concatNodeStack.push(childConcatNode.getLeftOperand());
	    	while(!concatNodeStack.isEmpty())
	    	{
	    		operandNode = concatNodeStack.pop();
	    		if(operandNode instanceof AEConcat)
	    		{
	    			childConcatNode = (AEConcat)operandNode;
			    	concatNodeStack.push(childConcatNode.getRightOperand());
			    	concatNodeStack.push(childConcatNode.getLeftOperand());
	    		}
	    		else
	    		{
	    			if(!firstToken)
	    			{
	    				concatFnBuilder.append(", ");
	    			}
	    			concatFnBuilder.append(operandNode.acceptVisitor(this));
	    			firstToken = false;
	    		}
	    	}
	    }
	    else
	    {
	    	leftOperand = concatNode.getLeftOperand().acceptVisitor(this);
	    	concatFnBuilder.append(leftOperand);
	    
	    }
	    
	    // Every leaf on the right side is prefixed with ", " because the left side has already
	    // written at least one argument.
	    if (concatNode.getRightOperand() instanceof AEConcat)
	    {
	    	AEConcat childConcatNode = null;
	    	AEValueExpr operandNode = null;
	    	Stack<AEValueExpr> concatNodeStack = new Stack<AEValueExpr>();
	    	
	    	childConcatNode = (AEConcat)concatNode.getRightOperand();
	    	concatNodeStack.push(childConcatNode.getRightOperand());
	    	concatNodeStack.push(childConcatNode.getLeftOperand());
	    	
	    	while(!concatNodeStack.isEmpty())
	    	{
	    		operandNode = concatNodeStack.pop();
	    		if(operandNode instanceof AEConcat)
	    		{
	    			childConcatNode = (AEConcat)operandNode;
	    			concatNodeStack.push(childConcatNode.getRightOperand());
	    			concatNodeStack.push(childConcatNode.getLeftOperand());
	    		}
	    		else
	    		{
	    			concatFnBuilder.append(", ").append(operandNode.acceptVisitor(this));
	    		}
	    	}
	    }
	    else
	    {
	    	rightOperand = concatNode.getRightOperand().acceptVisitor(this);
	    	concatFnBuilder.append(", ").append(rightOperand);
	    	
	    }
	    
	    concatFnBuilder.append(")");
	    
	    //full column name
        SelectNode selectNode = new SelectNode(SelectType.CONCAT, concatFnBuilder.toString(), 
        			concatFnBuilder.toString(), 
        			null, 
        			concatNode.getColumn());
        saveFullColumnRef(selectNode);
        
	    return concatFnBuilder.toString();		
	}

	/**
	 * COUNT(*) has no operand to visit, so its text is constant; it is saved as COUNTSTAR for the
	 * ORDER BY select list.
	 */
	@Override
        public String visit(AECountStarAggrFn countStarNode) throws ErrorException
        {
            String countStar = "COUNT(*)";
            SelectNode selectNode = new SelectNode(SelectType.COUNTSTAR, countStar, countStar, null, countStarNode.getColumn());
            saveFullColumnRef(selectNode);
            
            return countStar;
        }

	/**
	 * Only left-deep cross joins translate. A right operand that is itself a join is rejected with
	 * SQLSTATE HYC00, while (a CROSS JOIN b) CROSS JOIN c works through recursion on the left.
	 */
	@Override
	public String visit(AECrossJoin crossJoinNode) throws ErrorException
	{	
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    Iterator<IAENode> childItr = crossJoinNode.getChildItr();
	    IAENode leftRelation = childItr.next();
	    IAENode rightRelation = childItr.next();
	
	    if( rightRelation instanceof AEJoin ||
	    		rightRelation instanceof AECrossJoin)
	    {
	    	throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
						new String[]{ "HYC00", "Driver not capable", "Impala only supports left associative joins" });	
	    }
	    else
	    {
		    stringBuilder.append(leftRelation.acceptVisitor(this));
		    stringBuilder.append(" CROSS JOIN ");
		    stringBuilder.append(rightRelation.acceptVisitor(this));
	    }
	    
	    return stringBuilder.toString();
	}
	
	/**
	 * m_processingDeleteTable stays set while both the table and the condition are visited:
	 * AETable then writes no alias, and column references are qualified by correlation name. An
	 * AEBooleanTrue condition produces no WHERE.
	 */
	@Override
	public String visit(AEDelete node) throws ErrorException 
	{
		StringBuilder stringBuilder = new StringBuilder("DELETE FROM ");
		
		//Table
        m_processingDeleteTable = true;
		stringBuilder.append(node.getTable().acceptVisitor(this));
		
		AEBooleanExpr condition = node.getCondition();
		if(!(condition instanceof AEBooleanTrue))
		{
			//Predicate
			stringBuilder.append(" WHERE ");
			stringBuilder.append(condition.acceptVisitor(this));
		}
		m_processingDeleteTable = false;
		return stringBuilder.toString();
	}
	
	/**
	 * Writes nothing itself: it marks DISTINCT for the next SELECT that is built and returns the
	 * operand's text unchanged.
	 */
	@Override
	public String visit(AEDistinct distinctNode) throws ErrorException
	{
	    m_hasDistinct = true;
	    
	    return distinctNode.getOperand().acceptVisitor(this);
	}
	
	/**
	 * Parenthesised like the other arithmetic visits and saved as CALCULATE for the ORDER BY
	 * select list.
	 */
	@Override
	public String visit(AEDivide divideNode) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    stringBuilder.append("(");
	    stringBuilder.append(divideNode.getLeftOperand().acceptVisitor(this));
	    
	    stringBuilder.append(" / ");
	    stringBuilder.append(divideNode.getRightOperand().acceptVisitor(this));
	    
	    stringBuilder.append(")");
	    
	    SelectNode selectNode = new SelectNode(SelectType.CALCULATE, 
    			stringBuilder.toString(), 
    			stringBuilder.toString(), 
    			null, 
    			divideNode.getColumn());
    saveFullColumnRef(selectNode);
	    return stringBuilder.toString();
	}

	/**
	 * The flag stays set while the operand is visited, so buildQualifiedColumnName neither
	 * substitutes combined names nor reuses saved subquery names inside the aggregate.
	 */
	@Override
	public String visit(AEGeneralAggrFn node) throws ErrorException
	{
		StringBuilder stringBuilder = new StringBuilder();

        /*
         *  For DISTINCT the syntax is AGGRFN(DISTINCT columnname)
         *  For ALL the syntax is AGGRFN(columnname).  AGGFN(ALL columnname) is not valid syntax
         */
		
		m_processingGeneralAggrFn = true;	
		
		// The quantifier ALL is left out; any other quantifier goes before the operand, e.g.
		// SUM(DISTINCT `t1`.`x`).
		if(node.getSetQuantifier().name().equalsIgnoreCase("ALL"))
		{
		    stringBuilder.append(node.getAggrFnId().name()).append("(");
		    stringBuilder.append(node.getOperand().acceptVisitor(this)).append(")");
		}
		else
        {
            stringBuilder.append(node.getAggrFnId().name()).append("(");
            stringBuilder.append(node.getSetQuantifier().name()).append(" ");
            stringBuilder.append(node.getOperand().acceptVisitor(this)).append(")");
            
        }
		
		m_processingGeneralAggrFn = false;		
		return stringBuilder.toString();
	}

	/**
	 * Produces (left IN (v1, v2)). The left value is the first child of the left operand list, and
	 * an empty value list gives "( )".
	 */
	@Override
	public String visit(AEInPredicate node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    stringBuilder.append("(");
	    AEValueExpr leftValue = node.getLeftOperand().getChild(0);
	    stringBuilder.append(leftValue.acceptVisitor(this));
	    stringBuilder.append(" IN ");
	    AETableConstructor valueList = node.getRightOperand();
	    Iterator<IAENode> iter = valueList.getChildItr();
	    if(iter.hasNext())
	    {
	        stringBuilder.append("(").append(iter.next().acceptVisitor(this));
	        while(iter.hasNext())
	        {
	            stringBuilder.append(", ").append(iter.next().acceptVisitor(this));
	        }
	        stringBuilder.append(")");
	    }
	    else
	    {
	        stringBuilder.append("( )");
	    }
	    stringBuilder.append(")");
	    
	    return stringBuilder.toString();
	}

	/**
	 * Output is INSERT INTO TABLE, the target with no alias, then the translated source. For a
	 * VALUES source, that source text starts with " VALUES ".
	 */
	@Override
	public String visit(AEInsert node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder("INSERT INTO TABLE ");
        
	    // processingInsertTable
	    
	    m_processingInsertTable = true;
	    
	    // m_processingInsertTable is set only while the target is visited, so visit(AETable)
	    // leaves out any alias for it.
	    AETable targetTable = node.getTable();
	    stringBuilder.append(targetTable.acceptVisitor(this));
	    
	    	// Kept for the whole INSERT so visit(AETableConstructor) can convert values by the
	    	// type of each target column.
	    	m_dmlTargetTableMetadata = targetTable; 
		AEValueExprList insertColumns = node.getInsertColumns();
		// Only column references in the INSERT list add a column number; other entries are skipped
		// and do not take a position.
		if (0 != insertColumns.getNumChildren())
		{
			ArrayList<Integer> colNums = new ArrayList<Integer>();
		    Iterator<AEValueExpr> iter = insertColumns.getChildItr();
		    
		    while (iter.hasNext())
		    {
				AEValueExpr col = iter.next();
		        if (col instanceof AEColumnReference)
				{
		            colNums.add(((AEColumnReference)col).getColumnNum());
				}
	
			}
		    // Create a map of the query's order -> target order
		    m_orderMap = new HashMap<Integer, Integer>();
			int countTotal = targetTable.getColumnCount();
		    for( int i=0; i < countTotal ; i++)
		    {
				// Example: a three-column table with INSERT list (c2, c0) gives colNums [2, 0] and
				// map 0→1, 1→-1, 2→0, so a row (x, y) is written as (y, NULL, x).
				m_orderMap.put(i, colNums.indexOf(i)); // This is relying on the assumption that colums in HQL are 0 indexed
			}

		}

	    
	    m_processingInsertTable = false;
	    
	    // processingInsertExpression
	    
	    m_processingInsertExpression = true;
	    
	    // The source is visited with m_processingInsertExpression set. visit(AEProject) then
	    // rebuilds aliases for the SELECT, and visit(AEValueExprList) collects VALUES rows.
	    String relExpr = node.getRelationalExpr().acceptVisitor(this);
	    
	    m_processingInsertExpression = false;
	    
	    stringBuilder.append(relExpr);
		return stringBuilder.toString(); 
	}
	
	/**
	 * Operands are visited first, then the join type is recorded, then the condition is visited.
	 * That order lets comparisons in this join's condition see its type and set
	 * m_launchExtraWhereClause before the join text is chosen.
	 */
	@Override
	public String visit(AEJoin node) throws ErrorException
	{
	    m_innerJoinState = JoinState.TRIGGER;
	    
	    // Inside a subquery, the first join changes the subquery state to "IGNORE", after which
	    // AEComparison treats the join as if no subquery were active.
	    if(!m_subqueryState.equals("NULL"))
	        m_subqueryState = "IGNORE";
	
	    StringBuilder stringBuilder = new StringBuilder();
	
	    //
	    // Join Relationship
	    //    
	    
	    //leftOperand
	    String leftOperand = node.getLeftOperand().acceptVisitor(this);
	    
	    //rightOperand
	    String rightOperand = node.getRightOperand().acceptVisitor(this);
	    
	    // set the last seen joinType
	    m_currentJoinType = node.getJoinType();
	    AEJoin.AEJoinType joinType = m_currentJoinType;
	    
	    // Join Condition
	    String condition = node.getJoinCondition().acceptVisitor(this);
	
            // Wrapper for joins that need a synthetic projection
            boolean wrappedInSyntheticProjection = false;
            JoinNode n = null;
            // When a JoinNode's child is this join, the join text is wrapped in that node's prefix
            // and suffix. Only the first match is used.
            if (null != m_joinsForSyntheticProjection)
            { 
                
                Iterator<JoinNode> iter2 = m_joinsForSyntheticProjection.iterator();
                while(iter2.hasNext())
                {
                     n = iter2.next();
                    if(n.getChild() == node)
                    {
                        wrappedInSyntheticProjection = true;
                        //Wrap one select statement around each join
                        stringBuilder.append(n.getWrapperPrefix());
                        break;
                    }
                }
            }
            
	    switch (joinType)
	    {
	        case INNER_JOIN: // INNER JOIN
	        	
	        	// An inner join with a non-equality or OR condition becomes a CROSS JOIN with the
	        	// condition in a WHERE, e.g. a CROSS JOIN b WHERE ( a.x<b.y ). An enclosing
	        	// AESelect then continues this WHERE.
	        	if(m_launchExtraWhereClause) {
	        		m_innerJoinState = JoinState.IGNORE;
	
	            stringBuilder.append(leftOperand).append(" CROSS JOIN ").append(rightOperand).append(" WHERE ( ").append(condition).append(" )").toString();
	        	}
	        	else {
	        		m_innerJoinState = JoinState.IGNORE;
		            stringBuilder.append(leftOperand).append(" JOIN ");
		            stringBuilder.append(rightOperand);
		            stringBuilder.append(" ON ( ").append(condition).append(" )").toString();
	        	}

	        	break;
	        case LEFT_OUTER_JOIN: // LEFT OUTER JOIN
	        	m_innerJoinState = JoinState.IGNORE;
	        	
	        	String leftOuterModifier = " LEFT JOIN ";
	        	
	        	// The server version decides between the short LEFT JOIN and the longer LEFT OUTER
	        	// JOIN keyword. The right and full branches repeat this check.
	        	if(!m_serverVersionUtils.hqlSupportsDefaultOuterJoin(m_serverVersion))
	        	{
	        		leftOuterModifier = " LEFT OUTER JOIN ";
	        	}
	        	
	        	stringBuilder.append(leftOperand).append(leftOuterModifier);
	        	stringBuilder.append(rightOperand);
	        	stringBuilder.append(" ON ( ").append(condition).append(" )").toString();
	        	break;
	        case RIGHT_OUTER_JOIN: // RIGHT OUTER JOIN
	        	m_innerJoinState = JoinState.IGNORE;
	        	
	        	String rightOuterModifier = " RIGHT JOIN ";
	        	
	        	if(!m_serverVersionUtils.hqlSupportsDefaultOuterJoin(m_serverVersion))
	        	{
	        		rightOuterModifier = " RIGHT OUTER JOIN ";
	        	}
	        	
	        	stringBuilder.append(leftOperand).append(rightOuterModifier);
	        	stringBuilder.append(rightOperand);
	        	stringBuilder.append(" ON ( ").append(condition).append(" )").toString();
	        	break;
	        // Every join type other than the three above, including FULL OUTER, takes this branch.
	        default: // FULL OUTER JOIN    
	        
	        	String fullOuterModifier = " FULL JOIN ";
	        	
	        	if(!m_serverVersionUtils.hqlSupportsDefaultOuterJoin(m_serverVersion))
	        	{
	        		fullOuterModifier = " FULL OUTER JOIN ";
	        	}
	        	
	        	m_innerJoinState = JoinState.IGNORE;
	        	stringBuilder.append(leftOperand).append(fullOuterModifier);
	        	stringBuilder.append(rightOperand);
	        	stringBuilder.append(" ON ( ").append(condition).append(" )").toString();
	        	break;
	    }
	    
        if(wrappedInSyntheticProjection)
        {
            stringBuilder.append(n.getWrapperSuffix());
        }
	    
	    return stringBuilder.toString();
	}
	
	/**
	 * The ESCAPE clause must be a one-character string literal; anything else fails with SQLSTATE
	 * 42000.
	 */
	@Override
	public String visit(AELikePredicate node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    char escapeCharacter = '\\';
	    String rightOperand = null;
	    if(node.hasEscapeChar())
	    {
	        AEValueExpr escChar = node.getEscapeChar();
	        if(escChar instanceof AELiteral && 
	                ((AELiteral)escChar).getStringValue().length() == 1)
	        {
	          String stringChar = ((AELiteral)escChar).getStringValue();
	          escapeCharacter = stringChar.charAt(0);
	        }
	        else
	        {
	             throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
						new String[]{"42000", "Syntax error or access violation", "Invalid escape character. Only one character string literals are supported"});
	            
	        }
	        // A backslash escape needs no rewriting. Any other escape character is replaced by a
	        // backslash in the pattern.
	        boolean needsPatternValidation = escapeCharacter != '\\';
	        // Only a literal pattern is rewritten here, with escapeStringLiteral(false) so the
	        // backslashes just added stay single. Example: '50!%' ESCAPE '!' becomes '50\%'.
	        if(node.getRightOperand() instanceof AELiteral)
	        {
	            String candidateString = ((AELiteral)node.getRightOperand()).getStringValue();
	            if (needsPatternValidation)
	            {
	            	candidateString = replaceEscapeChar(candidateString, escapeCharacter);
	            }
	            rightOperand = "'" + escapeStringLiteral(candidateString, false) + "'";
	        }
	    }
	    
	    // rightOperand stays null when there is no ESCAPE or the pattern is not a literal; the
	    // pattern is then visited like any other value.
	    String leftOperandString = node.getLeftOperand().acceptVisitor(this);
	    
	    if (null == rightOperand)
	    {
	    	rightOperand = node.getRightOperand().acceptVisitor(this);
	    }

	    stringBuilder.append(leftOperandString).append(" LIKE ").append(rightOperand);
	
	    return stringBuilder.toString();
	}

	/**
	 * Writes each literal type as HiveQL text and saves it as LITERAL. orderByColumnTypeAnalysis
	 * writes LITERAL records without a subquery prefix.
	 */
	@Override
	public String visit(AELiteral literalNode) throws ErrorException
	{
	    String literalString = "";
	
	    switch (literalNode.getLiteralType())
	    {	        
	        case CHARSTR:
	            // String literals are quoted after backslash, single quote and double quote are
	            // escaped, e.g. O'Neil becomes 'O\'Neil'.
	            literalString = "'" + escapeStringLiteral(literalNode.getStringValue(), true) + "'";
	            //full column name
                SelectNode selectNode = new SelectNode(SelectType.LITERAL, literalString, 
                        literalString, 
                        null, 
                        literalNode.getColumn());
                saveFullColumnRef(selectNode);
	            return  literalString;	            
	        case DECIMAL:
	        case APPROXNUM:	 
	        case USINT:
	        	// DECIMAL, APPROXNUM and USINT literals are written exactly as their string value.
	        	String literalStr = literalNode.getStringValue();
	        	//full column name
                selectNode = new SelectNode(SelectType.LITERAL, literalStr, 
                        literalStr, 
                        null, 
                        literalNode.getColumn());
                saveFullColumnRef(selectNode); 
	            return literalNode.getStringValue();
	            
	        case NULL:
	        	String nullStr = "NULL";
	        	//full column name 
	            selectNode = new SelectNode(SelectType.LITERAL, nullStr, 
	                    nullStr, 
                        null, 
                        literalNode.getColumn());
                saveFullColumnRef(selectNode);
	        	return nullStr;
	        case DATE:
	        	// Dates and timestamps are written as CAST of a quoted string, e.g.
	        	// CAST('2000-01-31' AS DATE).
	        	String dateStr = "CAST('" + literalNode.getStringValue() + "' AS DATE)";
	        	//full column name 
	            selectNode = new SelectNode(SelectType.LITERAL, dateStr, 
	                    dateStr, 
                        null, 
                        literalNode.getColumn());
                saveFullColumnRef(selectNode);
	        	return dateStr;
	        case TIMESTAMP:
	        	String timeStr = "CAST('" + literalNode.getStringValue() + "' AS TIMESTAMP)";
	        	//full column name 
	            selectNode = new SelectNode(SelectType.LITERAL, timeStr, 
	                    timeStr, 
                        null, 
                        literalNode.getColumn());
                saveFullColumnRef(selectNode);
	        	return timeStr;
	        // A DATATYPE literal yields empty text. Literal types not listed fail with SQLSTATE
	        // 42000.
	        case DATATYPE:
	        	return "";            
	        default:
                throw HiveJDBCCommonDriver
		        .s_HiveMessages
				.createGeneralException(
				        HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
				        new String[]{"42000", "Syntax error or access violation", "Literal type not supported: "
				                + literalNode.getLiteralType().name()});
	    }
	}
	
	/**
	 * Parenthesised product, saved as CALCULATE like addition, subtraction and division.
	 */
	@Override
	public String visit(AEMultiply multiplyNode) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    stringBuilder.append("(");
	    stringBuilder.append(multiplyNode.getLeftOperand().acceptVisitor(this));
	    
	    stringBuilder.append(" * ");
	    stringBuilder.append(multiplyNode.getRightOperand().acceptVisitor(this));
	    
	    stringBuilder.append(")");
	    
	  //full column name
        SelectNode selectNode = new SelectNode(SelectType.CALCULATE, 
	        			stringBuilder.toString(), 
	        			stringBuilder.toString(), 
	        			null, 
	        			multiplyNode.getColumn());
        saveFullColumnRef(selectNode);
        
	    return stringBuilder.toString();
	}

	/**
	 * The parentheses keep NOT bound to its operand alone when the result is combined with AND or
	 * OR.
	 */
	@Override
    public String visit(AENot notNode) throws ErrorException
    {
	    String source = notNode.getOperand().acceptVisitor(this);
	    return "(NOT " + source + ")";
    }

	/**
	 * In a select list a bare NULL is written as CAST(NULL AS STRING); elsewhere it is plain NULL.
	 */
	@Override
	public String visit(AENull nullNode) throws ErrorException
	{
		if(m_processingSelectList)
		{
			return "CAST(NULL AS STRING)";
		}
		else
		{
			return "NULL";
		}
	}
	
	/**
	 * Writes only the (operand IS NULL) form.
	 */
	@Override
	public String visit(AENullPredicate nullPredicate) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    stringBuilder.append("(").append(nullPredicate.getOperand().acceptVisitor(this));
	    stringBuilder.append(" IS NULL)");
	
	    return stringBuilder.toString();
	}
	
	/**
	 * visitChildren joins every child's text inside -( ). m_processingNegateFn stops name
	 * substitution for columns inside the negation.
	 */
	@Override
	public String visit(AENegate negateNode) throws ErrorException
	{
        m_processingNegateFn = true;
        String result = new StringBuilder("-(").append(this.visitChildren(negateNode)).append(")").toString();
        m_processingNegateFn = false;
        
        // The placeholder name is never written. orderByColumnTypeAnalysis replaces a GNEGATE
        // record with a positional name, e.g. slot 2 becomes subq.`_c2`.
        SelectNode selectNode = new SelectNode(SelectType.GNEGATE,
                "GNEGATE TEMP RESULT",
                result,
                null,
                negateNode.getColumn());
        saveFullColumnRef(selectNode);

        return result;

	}
 
	@Override
	public String visit(AEOr orNode) throws ErrorException
	{
            // Set wherever the OR appears, not only in join conditions. Later inner joins with '='
            // conditions then also get the CROSS JOIN form.
            m_containORoperatorInJoin = true;
	    StringBuilder stringBuilder = new StringBuilder();
	    stringBuilder.append("( ");
	
	    Iterator<IAENode> childItr = orNode.getChildItr();
	    stringBuilder.append(childItr.next().acceptVisitor(this)).append(" OR ");
	    
	    // n-way OR
	    while(childItr.hasNext())
	    {
	    	stringBuilder.append(childItr.next().acceptVisitor(this));
	    }
	    
	    stringBuilder.append(" )");
	
	    return stringBuilder.toString();
	
	}
	
	/**
	 * Builds SELECT [DISTINCT] list FROM source. The source is visited before the select list, so
	 * joins and subqueries in it update the shared state first.
	 */
	@Override
	public String visit(AEProject node) throws ErrorException
	{
		
		// An INSERT source is not reached through visit(AEQuery), so aliases and join projections
		// are computed here for this projection.
		if (m_processingInsertExpression)
		{
			m_generatedTableAlias = (new TableAliasGenerator(node)).getGeneratedTableAlias();			
			m_joinsForSyntheticProjection = (new ChildJoinPredicateAnalyzer(node,  m_generatedTableAlias, m_serverVersionUtils, m_serverVersion)).getSyntheticJoinProjections();
		}


	    StringBuilder stringBuilder = new StringBuilder("SELECT ");
	    
	    if(m_hasDistinct)
	        stringBuilder.append("DISTINCT ");
	
	    Iterator<IAENode> childItr = node.getChildItr();
	    String operand = childItr.next().acceptVisitor(this);
	    
	    // The analyzer is built before the select list is visited. Its result is only read after
	    // the list text exists.
	    SelectListAnalyzer slAnalyzer = new SelectListAnalyzer(node);
	    
	    m_processingSelectList = true;
	    String selectList = childItr.next().acceptVisitor(this);
            m_processingSelectList = false;

	    m_canReplaceListWithStar = slAnalyzer.canReplaceListWithStar();
	    
	    /**
	     * Optimized projection 
	     */
	    if(!m_hasDistinct && m_canReplaceListWithStar && (null == m_joinsForSyntheticProjection) 
	            && !m_isBuildSubQueryForOrderBy)
	    {
	        // * replaces the list only without DISTINCT, when the analyzer allows it, with no
	        // synthetic join projections, and outside ORDER BY subquery mode. Otherwise a wrapped
	        // ORDER BY or join alias would lose its columns.
	        selectList = "*";           
	    }
	    stringBuilder.append(selectList);
	    stringBuilder.append(" FROM ").append(operand);
	    
            return stringBuilder.toString();
	}
	
	/**
	 * A proxy column has no text of its own; the value it refers to is rendered in its place.
	 */
	@Override
	public String visit(AEProxyColumn proxynode) throws ErrorException
	{
		return proxynode.getReferToValue().acceptVisitor(this);
	}
		
	/**
	 * The parameter's value is written into the query text as a literal.
	 */
	@Override
	public String visit(AEParameter node) throws ErrorException
	{
	    /*
	     *  When binding we only replace the ? from the query with the designated value.  The query is essentially a string and 
	     *  we are simply inserting values in the string at the specified locations.
         *  Only need to check for legal primitive types and are valid for the remote server
	    */
	    
		ExecutionContext context = null;
		
		// The per-row batch context is used only when both VALUES flags are set. Parameters
		// elsewhere in a batch statement all take the first context's values.
		if(m_batchMode)
		{
			if(m_processingInsertValue && m_processingInsertExpression)
			    context = m_currentContext;
			else
			    context = m_params;
		}
		else
		{
			context = m_params;
		}
		// Parameter indexes are 1-based, while the input list is 0-based. Index 1 reads element 0.
		// In batch mode the context comes from the batch row currently being expanded, but only
		// while VALUES of an INSERT expression are being built. Everywhere else it is m_params,
		// which the batch constructor sets to the first context.
		ParameterInputValue paramInputValues =  context.getInputs().get(node.getIndex()-1);
	    
	    boolean isNull = false;
	    DataWrapper data = null;
	    
	    try
	    {
	        // A pushed parameter's value comes from the executor by parameter index, not from the
	        // input list.
	        if (paramInputValues.isPushed())
	        {
	            data = m_executor.getDataForPushedParam(1, node.getIndex());
	        }
	        else
	        {
	            data = paramInputValues.getData();
	        }
	        isNull = data.isNull();
	        
	        // A null value becomes NULL, or CAST(NULL AS STRING) inside a select list, the same as
	        // visit(AENull).
	        if(isNull)
	        {
		        if(m_processingSelectList)
			{
				return "CAST(NULL AS STRING)";
			}
			else
			{
				return "NULL";
			}
	        }
	    }
	    catch (Exception e)
	    {
	            throw HiveJDBCCommonDriver
	            .s_HiveMessages
	            .createGeneralException(
	                    HiveJDBCMessageKey.HIVE_TRANSLATION_ERR_PARAMETER_DATATYPE_NOT_SUPPORTED.name(),
	                    new String[]{"HY000", "General error", "Unexpected error accessing parameter data"}, 
	                    e);
	    }
	      
	    try
	    {

	        // The value's JDBC type picks the literal form. Numbers use String.valueOf or
	        // toString, BIT and BOOLEAN give true or false, and character types are quoted and
	        // escaped.
	        switch(data.getType())
	        {
	            case Types.TINYINT:
	                return String.valueOf(data.getTinyInt());
	                
	            case Types.SMALLINT:
	                return String.valueOf(data.getSmallInt());
	
	            case Types.INTEGER:
	                return String.valueOf(data.getInteger());
	                
	            case Types.BIGINT:
	                return data.getBigInt().toString();
	                
	            case Types.FLOAT:
	                return String.valueOf(data.getFloat());
	                
	            case Types.REAL:
	                return String.valueOf(data.getReal());	
	                
	            case Types.DOUBLE:
	                return String.valueOf(data.getDouble());
	                
	            case Types.NUMERIC:
	                return data.getNumeric().toString();

	            case Types.DECIMAL:
	                return data.getDecimal().toString();
	                
	            case Types.BIT:
	            case Types.BOOLEAN:
	                return String.valueOf(data.getBoolean());
	                
	            case Types.VARCHAR:
                case Types.NVARCHAR:
		{
			return "'" + escapeStringLiteral(data.getVarChar(), true) + "'";
		}
		            
	            case Types.CHAR:
                case -8: // SQL_WCHAR
		{
			return "'" + escapeStringLiteral(data.getChar(), true) + "'";
		}
	            
	            case Types.LONGVARCHAR:
	            case -10: // SQL_WLONGVARCHAR
		{
					String literalValue = data.getLongVarChar();
					return "'" + escapeStringLiteral(literalValue, true) + "'";
		}
	                
	            case Types.BINARY:
	            {
	            	byte[] binaryContent = data.getBinary();
	            	// The bytes are decoded as UTF-8 and then quoted as a string literal.
	            	String literalValue = new String(binaryContent, StandardCharsets.UTF_8);
	            	return "'" + escapeStringLiteral(literalValue, true) + "'";
	            }
		                
	            case Types.VARBINARY:
	            {
	            	byte[] binaryContent = data.getVarBinary();
	            	String literalValue = new String(binaryContent, StandardCharsets.UTF_8);
	            	return "'" + escapeStringLiteral(literalValue, true) + "'";
	            }
	                
	            case Types.LONGVARBINARY:
	            {
	            	byte[] binaryContent = data.getLongVarBinary();
	            	String literalValue = new String(binaryContent, StandardCharsets.UTF_8);
	            	return "'" + escapeStringLiteral(literalValue, true) + "'";
	            }	                
	           
	            // Dates and timestamps use the same CAST form as date and timestamp literals,
	            // built from the value's toString text.
	            case Types.DATE:
			{
				return "CAST('" + data.getDate().toString() + "' AS DATE)";
			}

	            case Types.TIMESTAMP:
	            	return "CAST( '" + data.getTimestamp().toString() + "' AS TIMESTAMP)";
	               
	            // TIME and the types grouped with it here, as well as the interval codes and any
	            // type not listed, are rejected with translation errors.
	            case Types.TIME:
	            case -11: // SQL_GUID
	                throw HiveJDBCCommonDriver
	                .s_HiveMessages
	                .createGeneralException(
	                        HiveJDBCMessageKey.HIVE_TRANSLATION_ERR_PARAMETER_DATATYPE_NOT_SUPPORTED.name(),
	                        new String[]{"42000", "Syntax error or access violation", "Parameter type not supported"});
	            
	            //INTERVAL TYPES
	            case 101:
	            case 102:
	            case 103:
	            case 104:
	            case 105:
	            case 106:
	            case 107:
	            case 108:
	            case 109:
	            case 110:
	            case 111:
	            case 112:
	            case 113:
	                throw HiveJDBCCommonDriver
	                .s_HiveMessages
	                .createGeneralException(
	                        HiveJDBCMessageKey.HIVE_TRANSLATION_ERR_PARAMETER_DATATYPE_NOT_SUPPORTED.name(),
	                        new String[]{"42000", "Syntax error or access violation", "Interval types are not supported"});
	            default:  
	                throw HiveJDBCCommonDriver
	                .s_HiveMessages
	                .createGeneralException(
	                        HiveJDBCMessageKey.HIVE_TRANSLATION_ERR_PARAMETER_DATATYPE_NOT_SUPPORTED.name(),
	                        new String[]{"HY000", "General error", "Unexpected datatype returned from parameter"});                                                                      
	        }
	    }
	    catch(Exception e)
	    {
	        throw HiveJDBCCommonDriver
					.s_HiveMessages
					.createGeneralException(
					        HiveJDBCMessageKey.HIVE_TRANSLATION_ERR_PARAMETER_DATATYPE_NOT_SUPPORTED.name(),
					        new String[]{"HY000", "General error", "Unexpected error accessing parameter data"},
					        e);
	    }
	}
	
	/**
	 * The alias map and the synthetic join projections are computed from the whole tree before any
	 * child is visited. AETable and AEColumnReference need both to exist.
	 */
	@Override
	public String visit(AEQuery node) throws ErrorException
	{
		// Each AEQuery replaces any alias map and join list left from an earlier visit.
		m_generatedTableAlias = (new TableAliasGenerator(node)).getGeneratedTableAlias();			
		m_joinsForSyntheticProjection = (new ChildJoinPredicateAnalyzer(node,  m_generatedTableAlias, m_serverVersionUtils, m_serverVersion)).getSyntheticJoinProjections();
	    return this.visitChildren(node);
	}

	/**
	 * Appends the label as an alias unless the operand text already carries one. While the operand
	 * is visited, buildQualifiedColumnName substitutes no names.
	 */
	@Override
	public String visit(AERename node) throws ErrorException
	{
	    m_processingRename = true;
	    StringBuilder stringBuilder = new StringBuilder();
	    String operand = node.getOperand().acceptVisitor(this);
	   
	    // Probing with a single space shows whether aliases come back in backticks. If so, the
	    // alias is skipped when the operand already contains a backticked space.
	    if (m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, " ").equals("` `")) {  
	    	
	    	if (!operand.contains("` `"))
	    		operand += " " + m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, node.getLabel());
	    	
	    }
	    else
	    { 
	    	// Without backticked aliases, the alias is skipped when the operand already ends with
	    	// a backtick, a space and word characters, as join columns rendered with an alias do,
	    	// e.g. `j1`.`id` _j1___id_.
	    	if (!operand.matches("(?s).*` \\w+"))
	    		operand += " " + m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, node.getLabel());	
	    }
        m_processingRename = false;

	    
	    stringBuilder.append(operand);
	    
	    // The alias record is saved after the operand's own records, so it overwrites the slot and
	    // the outer ORDER BY select names the alias. It is not saved when the slot's subquery name
	    // already contains the alias.
	    if( m_columnFullNameRef.get(m_currentColumnNumber) == null ||
	            (m_columnFullNameRef.get(m_currentColumnNumber) != null && 
                    !m_columnFullNameRef.get(m_currentColumnNumber).getSubqueryColumnName().contains(m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, node.getLabel()))))
	    {
	        //full column name
	        SelectNode selectNode = new SelectNode(SelectType.RENAME, 
	                m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, node.getLabel()), 
	            		m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, node.getLabel()), 
                        null, 
                        node.getColumn());
            saveFullColumnRef(selectNode);
	    }
	    
	    return stringBuilder.toString();
	}
	
	/**
	 * The WHEN clauses are joined by visit(AENodeList), and ELSE is optional, e.g. (CASE WHEN
	 * `t1`.`a`>1 THEN 'big' ELSE 'small' END).
	 */
	@Override
	public String visit(AESearchedCase node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder("(CASE ");
	
	    // Each clause saves a SEARCH record of its own, and the record for the whole CASE saved
	    // below replaces it in the slot.
	    stringBuilder.append(this.visit(node.getWhenClauseList()));
	    
	    AEValueExpr elseClause = node.getElseClause();
	    
	    if(null != elseClause)
	    {
		    stringBuilder.append(" ELSE ").append(elseClause.acceptVisitor(this));
	    }
	    
	    
	    stringBuilder.append(" END)");
	    
	    SelectNode selectNode = new SelectNode(SelectType.SEARCH, stringBuilder.toString(), 
        			stringBuilder.toString(), 
        			null, 
        			node.getColumn());
        saveFullColumnRef(selectNode);
        
	    return stringBuilder.toString();
	}

	/**
	 * Builds (CASE operand WHEN v THEN r ... ELSE e END); each simple WHEN clause starts its text
	 * with a space.
	 */
	@Override
	public String visit(AESimpleCase node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder("(CASE ");
	    
	    stringBuilder.append(node.getCaseOperand().acceptVisitor(this));
	    
	    stringBuilder.append(this.visit(node.getWhenClauseList()));
	    
	    AEValueExpr elseOperand = node.getElseOperand();
	    stringBuilder.append(" ELSE ").append(elseOperand.acceptVisitor(this));
	    
	    stringBuilder.append(" END)");
	
	    return stringBuilder.toString();
	}
	
	@Override
	public String visit(AESimpleWhenClause node) throws ErrorException
	{
	    String whenExpr = node.getWhenExpression().acceptVisitor(this);
	    String resultExpr = node.getThenExpression().acceptVisitor(this);
	   
	    return " WHEN " + whenExpr + " THEN " + resultExpr;
	}

	/**
	 * Saved with no column, so it holds the current slot only until the enclosing CASE saves its
	 * full text.
	 */
	@Override
	public String visit(AESearchedWhenClause node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    stringBuilder.append("WHEN ").append(node.getWhenCondition().acceptVisitor(this));
	    stringBuilder.append(" THEN ").append(node.getThenExpression().acceptVisitor(this));
	    
	 //full column name
        SelectNode selectNode = new SelectNode(SelectType.SEARCH, 
        			stringBuilder.toString(), 
        			stringBuilder.toString(), 
        			null, 
        			null);
        saveFullColumnRef(selectNode);
	    return stringBuilder.toString();
	}

	/**
	 * ScalarFunctionTranslator gets this visitor, so function arguments come back through these
	 * visit methods while m_processingScalarFn is set.
	 */
	@Override
	public String visit(AEScalarFn scalarFnNode) throws ErrorException
	{
		m_processingScalarFn = true;
	    String result = new ScalarFunctionTranslator(this, ScalarFunctionTranslator.SERVER_TYPE.HIVE).translateScalarFunction(scalarFnNode);
	    m_processingScalarFn = false;
	    
	    // The function text is saved as RENAME, so the outer ORDER BY select adds the subquery
	    // prefix to it.
	    SelectNode selectNode = new SelectNode(SelectType.RENAME, 
	            result, 
	            result, 
	            null, 
	            scalarFnNode.getColumn());
	    saveFullColumnRef(selectNode);
	    return result;
	}
	
	/**
	 * Writes the filtered source followed by the condition. The source is visited first because a
	 * join inside it may turn m_launchExtraWhereClause on.
	 */
	@Override
	public String visit(AESelect node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    Iterator<IAENode> childItr = node.getChildItr();        
	    String searchSourceOperand = childItr.next().acceptVisitor(this);
	    
	    // The join already wrote CROSS JOIN ... WHERE, so a plain filter is added with AND, e.g. a
	    // CROSS JOIN b WHERE ( a.x<b.y ) AND ( a.z=1 ). The flag is reset so later filters use
	    // WHERE again.
	    if(m_launchExtraWhereClause) {
	  
	    	stringBuilder.append(searchSourceOperand);
	    	
	        if(node.getOperand() instanceof AEAggregate)
	        {
	            stringBuilder.append(" HAVING ").append(childItr.next().acceptVisitor(this));
	        }
	        else
	        {
	            stringBuilder.append(" AND ( ").append(childItr.next().acceptVisitor(this)).append(" )");
	        }
	        
	        m_launchExtraWhereClause = false;
	    	
	    } else {
	    	
		    stringBuilder.append(searchSourceOperand);
		    // A filter over an AEAggregate becomes HAVING because the source text already ends
		    // with its GROUP BY.
		    if(node.getOperand() instanceof AEAggregate)
		    {
		        stringBuilder.append(" HAVING ");
		    }
		    else
		    {
		        stringBuilder.append(" WHERE ");
		    }
		    
		    stringBuilder.append(childItr.next().acceptVisitor(this));
	    }
	    
        return stringBuilder.toString();
	}

	/**
	 * SET clauses are joined by a bare comma. m_processingUpdateColumnSelection covers every
	 * clause, so column references on both sides are written unqualified.
	 */
	@Override
	public String visit(AESetClauseList setClauseList) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    
        Iterator<IAENode> setClauseItr = setClauseList.getChildItr();
        boolean first = true;
        m_processingUpdateColumnSelection = true;
        while (setClauseItr.hasNext())
        {
            if(!first)
                {stringBuilder.append(",");}
            else
                {first = false;}
            
            stringBuilder.append(setClauseItr.next().acceptVisitor(this));
        }
        m_processingUpdateColumnSelection = false;
	    return stringBuilder.toString();
	}
	
	/**
	 * Produces column = value for one SET clause.
	 */
	@Override
	public String visit(AESetClause setClause) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
        String leftOperand = setClause.getLeftOperand().acceptVisitor(this);
        stringBuilder.append( leftOperand);

        String rightOperand = setClause.getRightOperand().acceptVisitor(this);
        stringBuilder.append(" = ");
        stringBuilder.append( rightOperand);
        return stringBuilder.toString();
		
	}
	
	/**
	 * Builds a query with ORDER BY. The project is visited either plainly or through visitProject,
	 * which records each select column. When a subquery is needed, the whole text is rebuilt by
	 * subqueryBuildHelperVersion13 from those records.
	 */
	@Override
        public String visit(AESort node) throws ErrorException
        {
             OrderBySubqueryAnalyzer ordAnalyzer = new OrderBySubqueryAnalyzer(node);
             m_processingOrderNode = true;
             StringBuilder stringBuilder = new StringBuilder();

            AEProject project = (AEProject)node.getOperand();
            // Under a wrapping AETop, or right after another sort built a subquery, the project is
            // visited plainly; the flag from AETop is consumed here.
            if (m_isBuildSubQueryForOrderByFromAETop || m_isBuildSubQueryForOrderByFromAESort)
            {
                String source = project.acceptVisitor(this);
                stringBuilder.append(source);
                m_isBuildSubQueryForOrderByFromAETop = false;
            }
            else
            {
                // visitProject writes only as many select elements as the sort's column count.
                m_isBuildSubQueryForOrderBy = ordAnalyzer.isBuildOrderBySubqueryFromAESort();
                String source = this.visitProject(project, node.getColumnCount());
                stringBuilder.append(source);
            }
            
            stringBuilder.append(" ORDER BY ");
            Iterator<AESortSpec> iter = node.getSortSpecs().iterator();
            boolean first = true;
            m_processingOrderByList = true;
            while(iter.hasNext())
            {
                if(first)
                   first = false;
                else
                   stringBuilder.append(", ");
 
                AESortSpec s = iter.next();
                AEValueExpr selectItem;
                // A sort spec's column number indexes the projection list.
                selectItem = project.getProjectionList().getChild(s.getColumnNumber());
                // A renamed item is sorted by its raw name rather than by visiting it, e.g. ...
                // ORDER BY x ASC for a AS x.
                if (selectItem instanceof AERename)// selectItem is(AERename)
                {
                    stringBuilder.append(selectItem.getName());
                }
                else
                {
                selectItem = project.getProjectionList().getChild(s.getColumnNumber());
                stringBuilder.append(selectItem.acceptVisitor(this)); // just add the column name
                }
                if (s.isAscending())
                    stringBuilder.append(" ASC");
                else
                    stringBuilder.append(" DESC");
            }
            
            m_processingOrderByList = false;
	            
            // A subquery is needed only when the analyzer asks for one and the select list was not
            // replaced by *.
            m_isBuildSubQueryForOrderByFromAESort = (ordAnalyzer.isBuildOrderBySubqueryFromAESort() && this.m_processingOrderNode && !m_canReplaceListWithStar);
            // After any subquery has been seen, wrapping also requires that a subquery visit is
            // still active. The helper visits the project again, and its outer select comes from
            // the records saved by visitProject above.
            if (m_hasSubquery)
            {
                if(!m_subqueryState.equals("NULL") && m_isBuildSubQueryForOrderByFromAESort)
                {
                    m_processingOrderBySubquery = true;
                    String subquery = this.subqueryBuildHelperVersion13(node);
                    m_processingOrderBySubquery = false;
                    return subquery;
                }
                else
                {
                    return stringBuilder.toString();
                }
            }
            else
            {
                if(m_isBuildSubQueryForOrderByFromAESort)
                {
                    m_processingOrderBySubquery = true;
                    String subquery = this.subqueryBuildHelperVersion13(node);
                    m_processingOrderBySubquery = false;
                    return subquery;
                    
                }
                else
                {
                    return stringBuilder.toString();
                }
            }
        }

	/**
	 * Parenthesised difference, saved as CALCULATE.
	 */
	@Override
	public String visit(AESubtract subtractNode) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    stringBuilder.append("(");
	    stringBuilder.append(subtractNode.getLeftOperand().acceptVisitor(this));
	    
	    stringBuilder.append(" - ");
	    stringBuilder.append(subtractNode.getRightOperand().acceptVisitor(this));
	    
	    stringBuilder.append(")");
	    
	    SelectNode selectNode = new SelectNode(SelectType.CALCULATE, 
    			stringBuilder.toString(), 
    			stringBuilder.toString(), 
    			null, 
    			subtractNode.getColumn());
	    saveFullColumnRef(selectNode);
	    return stringBuilder.toString();
	}

	/**
	 *  Translates a subquery in parentheses, followed by its correlation name.
	 *  With a derived column list, the projected columns of the inner query
	 *  are renamed to the names of that list.
	 */
	@Override
	public String visit(AESubQuery node) throws ErrorException
	{
	    // The string builder starts with capacity 1000, which only sizes its buffer.
	    StringBuilder stringBuilder = new StringBuilder(1000);

	    // m_hasSubquery stays true for the rest of the translation, and from then on visit(AESort)
	    // and visit(AETop) also check m_subqueryState.
	    m_hasSubquery = true;
	    	m_subqueryState = "TRIGGER";
	    
	    // Not the first join in the query
	    if (JoinState.NULL != m_innerJoinState) {
	    	// If a join was already seen, the state is held at IGNORE while the subquery is
	    	// visited and set back to TRIGGER when it ends.
	    	m_innerJoinState = JoinState.IGNORE;
	    }

	    if(node.hasDerivedColumnList())
	    {
			// The walk stops at the first AEProject. Any AESort passed on the way supplies the
			// number of columns to rename.
			AETreeWalker aeTreeWalker = new AETreeWalker(node);
			
			int sortColCount = 0;
			AEProject aeProject = null;
			
			while (aeTreeWalker.hasNext())
			{
				final IAENode aeNode = aeTreeWalker.next();
				if (aeNode instanceof AEProject)
				{
					aeProject = (AEProject) aeNode;
					break;
				}
				else if (aeNode instanceof AESort)
				{
					sortColCount = ((AESort) aeNode).getColumnCount();
				}
			}
			
			// A subquery with a derived column list but no projection below it cannot be renamed,
			// so translation fails.
			if (null == aeProject)
			{
				throw HiveJDBCCommonDriver
					.s_HiveMessages
					.createGeneralException(
						HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
						new String[]{"HY000", "General error", "AETree structure"});
			}
			
			AEValueExprList projectExprList = aeProject.getProjectionList();
			
			Iterator<AEValueExpr> iter = projectExprList.getChildItr();
	    	int i = 0;
	    	
	    	int projectExpList_num = 0;
	    	
			// Example: derived list (x, y) over SELECT a, b AS c wraps a as AERename(x, a) and
			// renames c to y.
			if (sortColCount > 0) {
				// Under a sort, only the sort's own columns are renamed
				projectExpList_num = sortColCount;
			}
			else {
				projectExpList_num = projectExprList.getNumChildren();
			}
			
	    	assert (projectExpList_num == node.getColumnCount());
	    	
	    	while(i<projectExpList_num)
	    	{
	    		AEValueExpr val = iter.next();
	    		IColumn col = node.getColumn(i);
	    		String name = col.getName();
	    		
		    		// The tree itself is changed: an existing rename takes the new name, and any
		    		// other value is replaced by a rename node at that position. Later visits and
		    		// sort items therefore see the derived names.
		    		if(val instanceof AERename)
	    		{
	    			((AERename)val).setName(name);
	    		}
	    		else
	    		{
	    			projectExprList.replaceNode(new AERename(name, val), i);
	    		}
	    		i++;
	    	}
	    }
	    
	    stringBuilder.append("(");
	    stringBuilder.append(node.getOperand().acceptVisitor(this));
	    
	    stringBuilder.append(")");

	    // The correlation name is written as returned by getTableName, without backticks.
	    if (node.hasCorrelationName())
	    	stringBuilder.append(" ").append(node.getTableName());
	        
	    // Statement is over
	    m_subqueryState = "NULL";
	    // Restores TRIGGER only if the state is IGNORE, so a query with no join keeps state NULL.
	    if (JoinState.IGNORE == m_innerJoinState) {
	    	m_innerJoinState = JoinState.TRIGGER;
	    }
	    
	    return stringBuilder.toString();
	}

	/**
	 * Collects rows first and writes them afterwards: rows are gathered through
	 * visit(AEValueExprList) into m_insertValues, then written with column reordering and boolean
	 * conversion. Rows are collected only when visit(AEInsert) has set
	 * m_processingInsertExpression; otherwise only " VALUES " is returned.
	 */
	@Override
	public String visit(AETableConstructor node) throws ErrorException
	{
		StringBuilder stringBuilder = new StringBuilder(" VALUES ");
	    m_processingInsertValue = true;
            m_insertValues = new ArrayList<ArrayList<String>>();
            
            // In batch mode every row is translated once per context with m_currentContext set.
            // Two contexts over VALUES (?, ?) give ( 1 , 'a' ) , ( 2 , 'b' ).
            if (m_batchMode)
            {
            	for (Iterator<ExecutionContext> it = m_batchparams.contextIterator(); it.hasNext(); )
                {
                    m_currentContext = it.next();
                    Iterator<IAENode> iter = node.getChildItr();
                    while(iter.hasNext()){
                            iter.next().acceptVisitor(this);
                            }
                            
                }
            }
            else
            {
                Iterator<IAENode> iter = node.getChildItr();
                while(iter.hasNext()){
                        iter.next().acceptVisitor(this);
            }
                
            }
            boolean orderMapPresent = null != m_orderMap;
            boolean firstValues = true;
            for (ArrayList<String> valuesSet : m_insertValues) 
            {
                    
                if(firstValues)
                {
                    stringBuilder.append(" ( ");
                    firstValues = false;
                }
                else
                {
                    stringBuilder.append(" , ( ");
                }
                    
                boolean firstValue = true;
                
                // With an INSERT column list each row is as wide as the target table; without one
                // it keeps its own width.
                int valueCount = (orderMapPresent) ? m_orderMap.size() : valuesSet.size(); 
                
                for (int i = 0 ; i < valueCount; i++)
                {
                    
                    if(firstValue)
                    {
                        firstValue = false;
                    }
                    else
                    {
                        stringBuilder.append(" , ");
                    }
                    int valIndex = (orderMapPresent) ? m_orderMap.get(i) : i;
                    // A target column missing from the INSERT list gets NULL.
                    if (-1 != valIndex)
                    {
                    	String valueHQLLiteral = valuesSet.get(valIndex);
                    	
                    	if (null != m_dmlTargetTableMetadata)
                    	{
                    		// Types are looked up by target index i, which matches column order
                    		// only after reordering through m_orderMap.
                    		if (i < m_dmlTargetTableMetadata.getColumnCount())
                    		{
                    			IColumn metadataColumn = m_dmlTargetTableMetadata.getColumn(i);
            
                    			switch (metadataColumn.getTypeMetadata().getType())
                    			{
                    			case Types.BOOLEAN:
                    				// Boolean values arrive as numeric text or as true or false.
                    				// "0" and "false" become FALSE, NULL stays NULL and any other
                    				// text becomes TRUE. The column is looked up by the target slot.
                    				if (!valueHQLLiteral.equals("NULL"))
                    					valueHQLLiteral = (valueHQLLiteral.equals("0") || valueHQLLiteral.equals("false"))? "FALSE" : "TRUE";
                    				break;
                    			default:
                    				break;
                    			}
                    		}
                    	}
                    	
                    	stringBuilder.append(valueHQLLiteral);
                    }
                    else
                    {
                        stringBuilder.append(" NULL ");
                    }
                }
                stringBuilder.append(" ) ");   
        }
        
            
            m_processingInsertValue = false;
        return stringBuilder.toString();
	}
		
	
	
	/**
	 * Writes the backticked table name, e.g. `db`.`t`. Outside DML targets it appends the
	 * correlation name or else the generated alias, e.g. `db`.`t` `t1`.
	 */
	@Override
	public String visit(AETable node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	
	    AEQTableName qName = node.getBaseQTableName();
	
	    if (qName.hasSchemaName())
	    {
           stringBuilder.append('`');            
	        stringBuilder.append(qName.getSchemaName()).append("`.");
	    }
	    stringBuilder.append('`');         
	    stringBuilder.append(qName.getTableName()).append('`');
	
	    // DML targets get no alias; their column references are qualified by correlation name
	    // instead.
	    if(!m_processingInsertTable && !m_processingDeleteTable && !m_processingUpdateTable)
	    {
		    if(node.hasCorrelationName())
		    {
		        stringBuilder.append(' ').append(m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, node.getCorrelationName()));
		    }
		    else if(m_generatedTableAlias.containsKey(node))
		    {
		        stringBuilder.append(' ').append(m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, m_generatedTableAlias.get(node)));
		    }
	    }
	
	    return stringBuilder.toString();
	}

	/**
	 * Appends LIMIT with the second child's text to the operand. When the sort below asks for it,
	 * the result is wrapped in an ORDER BY subquery instead.
	 */
	@Override
	public String visit(AETop node) throws ErrorException
	{
	    if (node.isPercent())
	    {
	    }
        Iterator<IAENode> childItr = node.getChildItr();      
	      
	    String operand = childItr.next().acceptVisitor(this);
	    String topExpr = "LIMIT " + childItr.next().acceptVisitor(this);

	    operand += " " + topExpr;
	    // The sort below already built its subquery, so LIMIT goes after it and the flag is reset.
	    if (m_isBuildSubQueryForOrderByFromAESort)
	    {
		    m_isBuildSubQueryForOrderByFromAESort = false;
	    	return operand;
	    }
	    else
	    {
		    // The analyzer's answer also turns on m_isBuildSubQueryForOrderBy, but only when it is
		    // true. The AETop flag is then narrowed by the same sort and * conditions
		    // visit(AESort) uses.
		    m_isBuildSubQueryForOrderByFromAETop = new OrderBySubqueryAnalyzer(node).isBuildOrderBySubqueryFromAESort();
		    if(m_isBuildSubQueryForOrderByFromAETop)
		        m_isBuildSubQueryForOrderBy = m_isBuildSubQueryForOrderByFromAETop;
		    m_isBuildSubQueryForOrderByFromAETop = (m_isBuildSubQueryForOrderByFromAETop && this.m_processingOrderNode && !m_canReplaceListWithStar);
		    	    
	    // The subquery helper visits the operand again with LIMIT inside the inner query. The
	    // first text in operand is then discarded.
	    if (m_hasSubquery){
	        if(!m_subqueryState.equals("NULL") && m_isBuildSubQueryForOrderByFromAETop) 
	            {
	                m_processingOrderBySubquery = true; 
	                String subquery = this.subqueryBuildHelperVersion12(node, topExpr);
		    		m_processingOrderBySubquery = false;
		    		return subquery;
	            }
	        else   
	            {return operand;}
	    	}
	    	else
	    	{
	    		if(m_isBuildSubQueryForOrderByFromAETop) 
		    	{
	    			m_processingOrderBySubquery = true;
	                String subquery = this.subqueryBuildHelperVersion12(node, topExpr);
			    	m_processingOrderBySubquery = false;
				    return subquery;
	    		}
	    		else 
	    		    {return operand;}
	    	}
	    }
	}

	/**
	 * Same flag handling as DELETE: the table has no alias, and the SET clauses and condition are
	 * visited while m_processingUpdateTable is set.
	 */
	@Override
	public String visit(AEUpdate node) throws ErrorException 
	{
		StringBuilder stringBuilder = new StringBuilder("UPDATE ");
		
		//Table
		m_processingUpdateTable = true;		
		stringBuilder.append(node.getTable().acceptVisitor(this));
		
		stringBuilder.append(" SET ");
		stringBuilder.append(node.getSetClauses().acceptVisitor(this));
		
		AEBooleanExpr condition = node.getUpdateCondition();
		if(!(condition instanceof AEBooleanTrue))
		{
			//Predicate
			stringBuilder.append(" WHERE ");
			stringBuilder.append(condition.acceptVisitor(this));
		}
                
		m_processingUpdateTable = false;	
		return stringBuilder.toString();
	}
	
	/**
	 * Writes every union as UNION ALL; the shown code reads no distinct setting from the node.
	 */
	@Override
	public String visit(AEUnion node) throws ErrorException
	{ 
	    // Getting the left and right relational expressions of the union
	    String leftOperand = node.getLeftOperand().acceptVisitor(this);
	    String rightOperand = node.getRightOperand().acceptVisitor(this);
	    
	    StringBuilder stringBuilder = new StringBuilder();
	    stringBuilder.append(leftOperand);
	    stringBuilder.append(" ");
	    stringBuilder.append("UNION ALL");
	    stringBuilder.append(" ");
	    stringBuilder.append(rightOperand);
	    
	    return stringBuilder.toString();
	}
	
	/**
	 * In INSERT VALUES mode the translated values become one collected row and the method returns
	 * empty text. Otherwise they are joined with ", ".
	 */
	@Override
	public String visit(AEValueExprList node) throws ErrorException
	{
		
		
            StringBuilder stringBuilder = new StringBuilder();
	    boolean first = true;
	
	    Iterator<? extends IAENode> iter = node.getChildItr();
	    if (m_processingInsertValue && m_processingInsertExpression)
            {
	    	ArrayList<String> rowValues = new ArrayList<String>();
                    while (iter.hasNext()) 
                    {
                            rowValues.add(iter.next().acceptVisitor(this));
                    }
                    m_insertValues.add(rowValues);
            }
	    else {
		    while(iter.hasNext()){
		    	if(first)
		            first = false;
		        else
		            stringBuilder.append(", ");
		        stringBuilder.append(iter.next().acceptVisitor(this));
		    }
	    }
	    return stringBuilder.toString();
	    
	}
	
	/**
	 * Children are joined by single spaces, which is how CASE WHEN clauses are placed side by
	 * side.
	 */
	@Override
	public String visit(AENodeList<? extends IAENode> node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	    Iterator<? extends IAENode> iter = node.getChildItr();
	    
	    if (iter.hasNext())
	    {
	        stringBuilder.append(iter.next().acceptVisitor(this));
	        while(iter.hasNext())
	        {
	            stringBuilder.append(" " + iter.next().acceptVisitor(this));
	        }
	    }
	    
	    return stringBuilder.toString();
	
	}
	
        /**
         * Backslashes are doubled first, so the backslashes added for quotes are not doubled
         * again. Example with escapeBackslash: a\b'c becomes a\\b\'c.
         */
        private static String escapeStringLiteral(String string, boolean escapeBackslash)
	    {
        	if(escapeBackslash)
        	{
        		string = string.replace("\\", "\\\\");
        	}
        	
        	// Single and double quotes are escaped in every call; only the backslash doubling
        	// depends on the flag.
        	return string.replace("'", "\\'").replace("\"", "\\\"");
	    }
	
	/**
	 * Reached for any node type without its own visit, giving SQLSTATE 42000 with the node's log
	 * string.
	 */
	@Override
	public String defaultVisit(IAENode node) throws ErrorException
	{
	    throw HiveJDBCCommonDriver
		.s_HiveMessages
		.createGeneralException(
			HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(),
		        new String[]{"42000", "Syntax error or access violation", node.getLogString() + " is not supported"});
	}

    /**
     * NULL means no join has started; TRIGGER means a join is being visited or a subquery after a
     * join has ended; IGNORE means a join's text is chosen or a subquery is being visited.
     */
    private enum JoinState
    {
        NULL, TRIGGER, IGNORE;
    }

	/**
	 * Helper method for building the fully qualified name of a selected
     * column, accounting for same-name columns in differently named tables.
	 *
	 * @param node AEColumnReference node.
	 * @param tableName table name.
	 * @return Fully qualified column name.
	 */
	private String buildQualifiedColumnName(AEColumnReference node, String tableName)
	{
        // Builds `table`.`column`, and may substitute a combined name or a name saved earlier for
        // the same column.
        String concatResultName = null;
		String correlatedTableName = node.getNamedRelationalExpr().getCorrelationName();
        IColumn currIColumn = node.getNamedRelationalExpr().getBaseColumn(node.getColumnNum());
        // visitProject must have run for a combined name to exist. The name is built only for a
        // column that matches one of the recorded project columns by reference, and never inside a
        // rename, scalar function, negation or aggregate.
        if (null != m_selectConcatColumnRef)
        {
          if (!m_processingRename && !m_processingScalarFn && !m_processingNegateFn && !m_processingGeneralAggrFn )
          {
            for (IColumn concatColumn : m_selectConcatColumnRef)
            {
                // A column may be selected both on its own and inside an expression,
                // e.g. SELECT t.a AS x, CONCAT(t.a, t.b) AS y FROM t, so it needs a
                // name that is unique across tables.
                if ( concatColumn == node.getColumn())
                {
                    // The correlation name, or else the given table name, is joined to the column
                    // name in one identifier, e.g. t1 and id give `t1id`.
                    if (null != correlatedTableName && correlatedTableName.length() > 0)
                    {
                        concatResultName = "`" +correlatedTableName + currIColumn.getName()  + "`";
                    }
                    else
                    {
                        concatResultName = "`" +tableName + currIColumn.getName()  + "`";
                    }
                    break;
                }
            }
          }
        }
        // A name saved earlier for the same column is reused. This is skipped while an ORDER BY
        // subquery is built, so the inner query keeps real column names.
        String orderByColumnName = null;
        if (null != m_columnFullNameRefPersisting)
        {
          if (!m_processingOrderBySubquery && 
                  !m_processingRename && !m_processingScalarFn && !m_processingNegateFn && !m_processingGeneralAggrFn )
          {
            for(SelectNode colRef : m_columnFullNameRefPersisting)
            {
                if((null != colRef) && node.getColumn()== colRef.getOriginalColumnMetadata())
                {
                  orderByColumnName = colRef.getSubqueryColumnName();
                  break;
                }
            }
          }
        }
        // In a helper's sort list outside select lists, the combined name padded with spaces is
        // the whole result.
        if (null != concatResultName && m_processingOrderBySortList && !m_processingOrderByFromClause && !m_processingSelectList && !m_processingOrderBySelectList)
        {
          return " " + concatResultName + " "; 
        }
		StringBuilder stringBuilder = new StringBuilder();
		// A reused saved name is written after the backticked table, e.g. `t1`.`x`.
		if( null != orderByColumnName)
		{
			stringBuilder.append("`").append(tableName).append("`").append(".").append(orderByColumnName);
		}
		else
		{
			stringBuilder.append("`").append(tableName).append("`").append(".").append("`")
				.append(currIColumn.getName()).append("`");
                        // In a select list the combined name is appended as an alias and saved,
                        // e.g. `t1`.`id` `t1id`, so the outer select and sort can refer to it.
                        if(null != concatResultName && (m_processingSelectList || m_processingOrderBySelectList)) {
                            SelectNode selectNode = new SelectNode(SelectType.NORMAL, concatResultName, 
                                stringBuilder.toString(), 
                                node, 
                                node.getColumn());
                                saveFullColumnRef(selectNode);
                                stringBuilder.append(" ").append(concatResultName);
                        }		else 
		{
		        // Otherwise the record's subquery name is the backticked column name and its full
		        // name is the qualified text.
		        SelectNode selectNode = new SelectNode(SelectType.NORMAL, "`" + currIColumn.getName() + "`", 
		            stringBuilder.toString(), 
		            node, 
		            node.getColumn());
		    saveFullColumnRef(selectNode);
		}
    }
    
		return stringBuilder.toString();
	}
	
	/**
	 * Builds the outer select list from slots 0 to m_currentColumnNumber, stopping at the first
	 * empty slot. Example: `a`, 'x' and a negation in slots 0 to 2 give q.`a`, 'x', q.`_c2`.
	 */
	private String orderBySelectListBuilder(String subqueryName)
	{
	        int currentColNumber = m_currentColumnNumber;
	        
	        ArrayList<SelectNode> recordedColumns = new ArrayList<SelectNode>();
	        for(int i=0; i <= currentColNumber; i++)
	        {
	                if (null !=  m_columnFullNameRef.get(i))
	                {
	                        recordedColumns.add(m_columnFullNameRef.get(i));
	                }
	                else
	                        break;
	        }
	        
	        StringBuilder stringBuilder = new StringBuilder();
	        
	        if(recordedColumns.size() > 0)
	        {
                SelectNode node = recordedColumns.get(0);
                stringBuilder.append(orderByColumnTypeAnalysis(node, 0, subqueryName));
	            for(int i=1; i<recordedColumns.size(); i++)
	            {
	                String fullColumnName = orderByColumnTypeAnalysis(recordedColumns.get(i), i, subqueryName);
	                stringBuilder.append(", ").append(fullColumnName);
	            }
	        }
	        
	        return stringBuilder.toString();
	}
	
	/**
	 * LITERAL records are written without the subquery prefix, negations get a positional _c name,
	 * and a null record gives an empty string.
	 */
	private String orderByColumnTypeAnalysis(SelectNode orderColumn, int colNumber, String subqueryName)
	{
            String simpleColumnName = "";
            if(null != orderColumn)
            {
                if(orderColumn.getType() == SelectType.GNEGATE)
                    simpleColumnName = new StringBuilder().append(subqueryName).append(".").append("`_c").append(colNumber).append("`").toString();
                else if(orderColumn.getType() == SelectType.LITERAL)
                    simpleColumnName = orderColumn.getSubqueryColumnName();
                else
                    simpleColumnName = subqueryName + "." + orderColumn.getSubqueryColumnName(); 
            }
	    
	    return simpleColumnName;
	}
	
	/**
	 * Helper method for replacing an escaping character in a string
	 * with a backslash (after doubling existing backslashes), so that
	 * SQL wildcard characters (% and _) stay escaped in HQL.
	 *
	 * @param pattern original pattern string.
	 * @param escapeChar original escaping character.
	 * @return pattern string with qualifying escaping character for HQL.
	 */
	private String replaceEscapeChar(String pattern, char escapeChar)
	{
		// Backslashes are doubled first so they stay literal in the translated pattern. Each
		// escape character then becomes a backslash, and the character after it is copied
		// unchanged, so "a!!b" with '!' becomes "a\!b".
		String modifiedPattern = pattern.replace("\\", "\\\\");
		StringBuilder builder = new StringBuilder(30);
		
		for (int i = 0; i < modifiedPattern.length(); i++)
		{
			char c = modifiedPattern.charAt(i);
			
			if (c == escapeChar)
			{
				builder.append('\\');
				i++;
				
				// An escape character at the very end has nothing to copy, so it leaves only a
				// backslash.
				if (i < modifiedPattern.length())
				{
					builder.append(modifiedPattern.charAt(i));					
				}
			} 
			else
			{
				builder.append(c);
			}
		}
		return builder.toString();
	}
	
	/**
	 * Wraps a LIMIT query in an outer select over a generated subquery name.
	 * @throws ErrorException 
	 */
	private String subqueryBuildHelperVersion12(AETop node, String topString) throws ErrorException
	{        
      // The operand is visited again with LIMIT inside, and the outer select is built from the
      // recorded columns over a generated subquery name.
      StringBuilder stringBuilder = new StringBuilder();
      Iterator<IAENode> iter = node.getChildItr();
      // everything can be taken in the subquery
      String source = (iter.next()).acceptVisitor(this);
      // The name uses the first eight characters of a random UUID, so every call produces a
      // different identifier.
      String subqueryName = UUID.randomUUID().toString();
      subqueryName = subqueryName.substring(0, 8);
      subqueryName = "`ORDERBYLIST_" + subqueryName + "`";
      
      // append candidate Limit topString
      source += " " + topString;
      
      m_currentSelectList = orderBySelectListBuilder(subqueryName);
      stringBuilder.append("SELECT ");
      // DISTINCT moves to the outer select and is cleared, so it is written once.
      if(m_hasDistinct) 
      {stringBuilder.append("DISTINCT ");
          m_hasDistinct = false;}
      stringBuilder.append(m_currentSelectList).append(" FROM ( ").append(source).append(" ) ").append(subqueryName);
      
      return stringBuilder.toString();
  }
	
	private String subqueryBuildHelperVersion13(AESort node) throws ErrorException
	{
	    // The project is visited again, here through visit(AEProject). Non-renamed sort items are
	    // visited with m_processingOrderBySortList set, so join and combined columns render as
	    // their aliases.
	    StringBuilder stringBuilder = new StringBuilder();
	    AEProject project = (AEProject)node.getOperand();
	    String source = project.acceptVisitor(this);

        stringBuilder.append(source);
        stringBuilder.append(" ORDER BY ");
        boolean first = true;
        for(AESortSpec s : node.getSortSpecs())
        {
            if(first)
            {first = false;}
            else
            {stringBuilder.append(", ");}

            AEValueExpr selectItem = project.getProjectionList().getChild(s.getColumnNumber());
            if (!(selectItem instanceof AERename))
            {
                m_processingOrderBySortList = true;
                stringBuilder.append(selectItem.acceptVisitor(this)); // just add the column name
                m_processingOrderBySortList = false;
            }
            else
            {
            stringBuilder.append(selectItem.getName());
            }
            if (s.isAscending())
                stringBuilder.append(" ASC");
            else
                stringBuilder.append(" DESC");
        }
	    
	    String subqueryName = UUID.randomUUID().toString();
	    subqueryName = subqueryName.substring(0, 8);
	    subqueryName = "`ORDERBYLIST_" + subqueryName + "`";
      
        StringBuilder finalPlan = new StringBuilder();
        // The outer select list comes from the slots saved during visitProject. This pass adds
        // nothing to them, because m_processingOrderBySelectList is not set during it.
        m_currentSelectList = orderBySelectListBuilder(subqueryName);
        finalPlan.append("SELECT ");
        if(m_hasDistinct) 
        {finalPlan.append("DISTINCT ");
           m_hasDistinct = false;}
        finalPlan.append(m_currentSelectList).append(" FROM ( ").append(stringBuilder.toString()).append(" ) ").append(subqueryName);

	    return finalPlan.toString();
	}
	
	/**
	 * Records the name of the current select list column while the
	 * ORDER BY select list is being built.
	 */
    private void saveFullColumnRef(SelectNode selectNode)
    {
        // Records only while visitProject visits the select list and not while a sort list is
        // written. The slot keeps the last record saved in it: for CONCAT(a, b) the slot holds the
        // CONCAT record, while the list keeps all three.
        if(m_processingOrderBySelectList && !m_processingOrderByList) {
                m_columnFullNameRef.put(m_currentColumnNumber, selectNode);
                m_columnFullNameRefPersisting.add(selectNode);
        }
    }
	
    private String visitProject(AEProject project, int candidateColumns) throws ErrorException
    {
    	
    	// The list of project and operand output columns is rebuilt on every call.
    	m_selectConcatColumnRef = new ArrayList<IColumn>();
    	
    	for(int i=0; i < project.getColumnCount(); i++)
    	{
    		m_selectConcatColumnRef.add(project.getColumn(i));
    	}
    	
    	if (null != project.getOperand()) {
	    	for(int i=0; i < project.getOperand().getColumnCount(); i++)
	    	{
	    		m_selectConcatColumnRef.add(project.getOperand().getColumn(i));
	    	}
    	}
    	
        StringBuilder stringBuilder = new StringBuilder();
                
        Iterator<IAENode> childItr = project.getChildItr();
        
        StringBuilder selectListBuilder = new StringBuilder();
        
        // The FROM source is visited before the select list, so aliases and join state exist when
        // select columns are resolved.
        this.m_processingOrderByFromClause = true;
        String source = childItr.next().acceptVisitor(this);
        this.m_processingOrderByFromClause = false;
        
        this.m_processingOrderBySelectList = true;
        // Visit each select list element, recording its name for the ORDER BY
        Iterator<? extends IAENode> iterSelectList = childItr.next().getChildItr();
        // The first element records into slot 0. At least one select element must exist.
        this.m_currentColumnNumber = 0;
        // At least one select element must exist, because next() is called without a hasNext()
        // check. Each element visit saves into the slot set just before it.
        String selectElement = (iterSelectList.next()).acceptVisitor(this);
        selectListBuilder.append(selectElement);
        // candidateColumns can be smaller than the projection list; elements beyond it are not
        // visited or written, e.g. a sort count of 2 over three elements writes two.
        for(int i=1; i<candidateColumns; i++)
        {
            this.m_currentColumnNumber = i;
            selectElement = (iterSelectList.next()).acceptVisitor(this);
            selectListBuilder.append(", ").append(selectElement);
        }
        this.m_currentSelectList = selectListBuilder.toString();
        this.m_processingOrderBySelectList = false;
        
       stringBuilder.append("SELECT ");
        // DISTINCT is written here and cleared, so a later subquery helper does not write it
        // again.
        if(m_hasDistinct) 
        {
            stringBuilder.append("DISTINCT ");
            m_hasDistinct = false;
        }
        
        stringBuilder.append(selectListBuilder.toString()).append(" FROM ").append(source);

        return stringBuilder.toString();    
    }
    
	/**
	 * Joins child texts with no separator, as visit(AEQuery) and visit(AENegate) need.
	 */
	private String visitChildren(IAENode node) throws ErrorException
	{
	    StringBuilder stringBuilder = new StringBuilder();
	
	    for(Iterator<IAENode> iter = node.getChildItr(); iter.hasNext(); )
	    {
		    stringBuilder.append(iter.next().acceptVisitor(this));
	    }
	    
	    return stringBuilder.toString();
	}
}
