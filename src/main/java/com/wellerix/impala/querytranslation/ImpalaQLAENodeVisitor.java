/*
 * Translates a tree of AE nodes into ImpalaQL text by recursive visiting: each visit method
 * renders its own node, calls acceptVisitor on its children and splices their strings into its
 * output, and defaultVisit throws a translation error for any node kind without its own method.
 * Three fields are shared across calls and changed during a visit. m_hasDistinct is set by the
 * DISTINCT node and used up by the next SELECT that is rendered. m_processingSelectList makes
 * complex-typed select-list columns render as empty strings, which the delimited visitChildren
 * helper then drops. m_paramCurrent picks the execution context that supplies parameter values,
 * and the insert translation moves it through every context in turn. Values in an insert's
 * table-constructor rows are wrapped in CASTs by translateInsertValues, reached through
 * visitChildren.
 */
package com.wellerix.impala.querytranslation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.hivecommon.IServerVersion;
import com.wellerix.hivecommon.IServerVersionUtils;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hivecommon.querytranslation.ScalarFunctionTranslator;
import com.wellerix.impala.core.ImpalaJDBCServerVersion;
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
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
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
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueSubQuery;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Iterator;
import java.util.Stack;

/**
 * Implementation of IAENodeVisitor that translates the AE nodes to ImpalaQL syntax
 *
 */
public class ImpalaQLAENodeVisitor extends AEDefaultVisitor<String> 
{
    /**
     * Supplies the coercion handler used to build CONCAT nodes and the data of pushed parameters.
     */
    private SqlQueryExecutor m_executor;
    /**
     * Consulted to choose between implicit and CROSS JOIN syntax and to decide whether
     * CHAR/VARCHAR casts carry a length. allowImplicitJoin casts it to ImpalaJDBCServerVersion.
     */
    private IServerVersion m_serverVersion;
    /**
     * Answers whether the server accepts lengths on CHAR and VARCHAR casts; only
     * translateInsertValues uses it.
     */
    private IServerVersionUtils m_serverVersionUtils;
    /**
     * May be null; then no parameter values are available and an insert visits its values exactly
     * once.
     */
    private ExecutionContexts m_paramList;
    /**
     * Context whose inputs visit(AEParameter) reads. It starts as the first context and is
     * reassigned by the insert loop, where it stays on the last context afterwards. It remains
     * null when the context list is null, so a parameter node then has no values to read.
     */
    private ExecutionContext m_paramCurrent;
    /**
     * Set by visit(AEDistinct) and reset by the next visit(AEProject) or visitProject, so DISTINCT
     * goes to exactly one SELECT.
     */
    private boolean m_hasDistinct = false;
    /**
     * True only while a project's select list is being visited; visit(AEColumnReference) reads it
     * to leave out complex-typed columns.
     */
    private boolean m_processingSelectList = false;

    /**
     * Constructor for the visitor.
     *  
     * @param paramList   Contexts for this execution.
     * @param executor    Connection wrapper to communicate with the server.
     * @param serverVersionUtils  Version specific utility helpers.
     * @param serverVersion  The server version.
     */
    public ImpalaQLAENodeVisitor(ExecutionContexts paramList, SqlQueryExecutor executor, 
                                 IServerVersionUtils serverVersionUtils, IServerVersion serverVersion)
    {
        // The constructor only stores its collaborators; nothing is translated until a node
        // accepts this visitor.
        m_executor = executor;
        m_serverVersion = serverVersion;
        m_serverVersionUtils = serverVersionUtils;
        m_paramList = paramList;

        // contextIterator().next() assumes a non-null list holds at least one context; an empty
        // list would make next() fail.
        if (null != m_paramList) 
        {
            // Use the first execution context 
            m_paramCurrent = m_paramList.contextIterator().next();
        }
    }
    
    /**
     * Renders addition. Character-typed addition is rerouted through visit(AEConcat), so 'a' + 'b'
     * becomes CONCAT('a', 'b') and chained string additions are flattened into one CONCAT.
     */
    @Override
    public String visit(AEAdd addNode) throws ErrorException 
    {
        // Check for string types and use CONCAT
        if (addNode.getTypeMetadata().isCharacterType()) 
        {
            // The temporary AEConcat reuses the same operand nodes, so operand translation is
            // exactly what a direct concatenation would produce.
            return visit(new AEConcat(
                m_executor.getContext().getDataEngineContext().getCoercionHandler(), 
                addNode.getLeftOperand(), 
                addNode.getRightOperand()));
        }

        // Parentheses around every binary arithmetic result keep the tree's grouping whatever the
        // target precedence is: a - (b + c) stays (`a` - (`b` + `c`)).
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(addNode.getLeftOperand().acceptVisitor(this));
        builder.append(" + ");
        builder.append(addNode.getRightOperand().acceptVisitor(this));
        builder.append(")");
        return builder.toString();
    }

    /**
     * Renders the aggregate's input relation and adds GROUP BY only when the node has exactly
     * three children. The third child is the grouping list, which visit(AEValueExprList) joins
     * with ", ".
     */
    @Override
    public String visit(AEAggregate aggrNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder(aggrNode.getOperand().acceptVisitor(this));
        // The first two children are skipped; the input relation was already rendered through
        // getOperand above, and with two or four children no GROUP BY is written at all.
        if (aggrNode.getNumChildren() == 3) 
        {
            Iterator children = aggrNode.getChildItr();
            children.next();
            children.next();
            builder.append(" GROUP BY " + 
                           ((IAENode)children.next()).acceptVisitor(this));
        }
        return builder.toString();
    }

    /**
     * Boolean connectives are fully parenthesized, so (a AND b) OR c comes out as ((a AND b) OR c)
     * with the tree's nesting intact.
     */
    @Override
    public String visit(AEAnd andNode) throws ErrorException 
    {
        StringBuilder builder= new StringBuilder();
        builder.append("(").append(andNode.getLeftOperand().acceptVisitor(this));
        builder.append(" AND ").append(andNode.getRightOperand().acceptVisitor(this));
        builder.append(")");
        return builder.toString();
    }

    /**
     * Renders a column reference as a backquoted name, qualified by the correlation name if one is
     * set, otherwise by the table name, otherwise left bare. For example, correlation t and column
     * id give `t`.`id`.
     */
    @Override
    public String visit(AEColumnReference colRef) throws ErrorException 
    {
        IColumn baseColumn = colRef.getNamedRelationalExpr().getBaseColumn(colRef.getColumnNum());
        // The grandparent test matches only columns sitting directly in a project's projection
        // list. A complex-typed column nested inside a function or other expression has a
        // different grandparent and is still rendered.
        if (m_processingSelectList && 
            colRef.getParent().getParent() instanceof AEProject &&
            CoreUtils.isComplexType(baseColumn)) {
            // Do not push down complex types
            return "";
        }

        // Both names are tested with length(), so the correlation name and table name are expected
        // to be non-null, and an empty string means "not set".
        String corrName = colRef.getNamedRelationalExpr().getCorrelationName();
        String tableName = colRef.getNamedRelationalExpr().getQTableName().getTableName();
        if(corrName.length() > 0)
        {
            return "`" + corrName + "`.`" + baseColumn.getName() + "`";
        }
        else if (tableName.length() > 0)
        {
            return "`" + tableName + "`.`" + baseColumn.getName() + "`";
        }

        return "`" + baseColumn.getName() + "`";
    }

    /**
     * The comparison operator is written through its string form between the operands, e.g. (`a` =
     * 5).
     */
    @Override
    public String visit(AEComparison comparisonNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(").append(comparisonNode.getLeftOperand().acceptVisitor(this));
        builder.append(" ").append(comparisonNode.getComparisonOp()).append(" ");
        builder.append(comparisonNode.getRightOperand().acceptVisitor(this)).append(")");
        return builder.toString();
    }

    /**
     * Renders concatenation as a single CONCAT call. Nested AEConcat operands on either side are
     * flattened with an explicit stack instead of producing nested CONCAT calls.
     */
    @Override
    public String visit(AEConcat concatNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("CONCAT(");
        if (concatNode.getLeftOperand() instanceof AEConcat) {
            /*
             * Flatten nested concat nodes of the left operand into a single comma separated
             * argument list, keeping the operands in left to right order.
             */
            AEConcat leftNode = (AEConcat)concatNode.getLeftOperand();
            // The right operand is pushed before the left, so the left pops first and operands
            // come out left to right. For ((a || b) || c) || d, the left side pops a, b, c in that
            // order, d is appended after, and the result is CONCAT(a, b, c, d).
            Stack<AEValueExpr> nodeStack = new Stack<AEValueExpr>();
            nodeStack.push(leftNode.getRightOperand());
            nodeStack.push(leftNode.getLeftOperand());
            // Marks the first operand so no comma precedes it. The right-hand part below can
            // always prefix ", " because the left part emits at least one operand.
            boolean firstNode = true;
            while (!nodeStack.isEmpty()) {
                AEValueExpr fetchNode = nodeStack.pop();
                if (fetchNode instanceof AEConcat) {
                    leftNode = (AEConcat)fetchNode;
                    nodeStack.push(leftNode.getRightOperand());
                    nodeStack.push(leftNode.getLeftOperand());
                } else {
                    if (firstNode == false)
                        builder.append(", ");
                    builder.append(fetchNode.acceptVisitor(this));
                    firstNode = false;
                }
            }
        } else {
            builder.append(concatNode.getLeftOperand().acceptVisitor(this));
        }
        
        /* If the right node is AEConcat then flatten its operands the same way */    
        if (concatNode.getRightOperand() instanceof AEConcat) {
            AEConcat rightNode = (AEConcat)concatNode.getRightOperand();
            Stack<AEValueExpr> nodeStack = new Stack<AEValueExpr>();
            nodeStack.push(rightNode.getRightOperand());
            nodeStack.push(rightNode.getLeftOperand());
            while (!nodeStack.isEmpty()) {
                AEValueExpr fetchNode = nodeStack.pop();
                if (fetchNode instanceof AEConcat) {
                    rightNode = (AEConcat)fetchNode;
                    nodeStack.push(rightNode.getRightOperand());
                    nodeStack.push(rightNode.getLeftOperand());
                } else {
                    builder.append(", ").append(fetchNode.acceptVisitor(this));
                }
            }
        } else {
            builder.append(", ").append(concatNode.getRightOperand().acceptVisitor(this));
        }
        builder.append(")");                 
        return builder.toString();
    }

    /**
     * COUNT(*) has no operand to translate, so a fixed string is returned.
     */
    @Override
    public String visit(AECountStarAggrFn countStarNode)
        throws ErrorException 
    {
        return "COUNT(*)";
    }

    /**
     * Renders a cross join from exactly two children. The left child may itself be a cross join,
     * which yields chains such as `t1`, `t2`, `t3` or `t1` CROSS JOIN `t2` CROSS JOIN `t3`,
     * depending on the server version.
     */
    @Override
    public String visit(AECrossJoin crossJoinNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        String joinKeyword = "";
        if (ImpalaQLAENodeVisitor.allowImplicitJoin(m_serverVersion)) 
        {
            // Create comma delimited implicit join list depending on server version
            joinKeyword = ", ";
        } 
        else 
        {
            // USE keyword CROSS JOIN if the server version does not allow creating implicit join list
            joinKeyword = " CROSS JOIN ";
        }

        // Only the first two children are read; the node is taken to have a left and a right
        // operand.
        Iterator children = crossJoinNode.getChildItr();
        IAENode leftChild = (IAENode)children.next();
        IAENode rightChild = (IAENode)children.next();
        
        // Only left associative joins are supported; reject a join nested in the right
        // operand such as "(t1 cross join (t2 cross join t3))"
        if (rightChild instanceof AEJoin || rightChild instanceof AECrossJoin) 
        {
            // The HYC00 error is raised before either child is translated, so no partial output is
            // produced for a right-nested join.
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                new String[] {
                    "HYC00", 
                    "Driver not capable", 
                    "Impala only supports left associative joins"
                });
        }

        // (t1 cross join t2)
        builder.append(leftChild.acceptVisitor(this));
        builder.append(joinKeyword);
        builder.append(rightChild.acceptVisitor(this));

        return builder.toString();
    }  

    /**
     * Renders DELETE FROM with the table, then a WHERE clause only for conditions other than the
     * constant true node.
     */
    @Override
    public String visit(AEDelete deleteNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder("DELETE FROM ");
        builder.append(deleteNode.getTable().acceptVisitor(this));
        AEBooleanExpr condition = deleteNode.getCondition();
        
        // Omit the WHERE clause when the condition is always true.
        if (! (condition instanceof AEBooleanTrue)) 
        {       
            builder.append(" WHERE ");
            builder.append(condition.acceptVisitor(this));
        }
        return builder.toString();
    }

    /**
     * The flag is set before the operand is visited, so the project beneath it, whether reached
     * directly or through filtering or sorting nodes, picks up DISTINCT when it starts its SELECT.
     */
    @Override
    public String visit(AEDistinct distinctNode) throws ErrorException 
    {
        // The distinct keyword applies to all columns. Set flag and handle at 
        // the project level since it knows the select list.
        m_hasDistinct = true;
        
        return distinctNode.getOperand().acceptVisitor(this);
    }

    @Override
    public String visit(AEDivide divideNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(divideNode.getLeftOperand().acceptVisitor(this));
        builder.append(" / ");
        builder.append(divideNode.getRightOperand().acceptVisitor(this));
        builder.append(")");
        return builder.toString();
    }

    @Override
    public String visit(AEDropTable dropTableNode) throws ErrorException 
    {
        return visitChildren(dropTableNode);
    }

    /**
     * Writes the aggregate function and set quantifier by their enum constant names, e.g. a SUM
     * over column x with the ALL quantifier renders as SUM(ALL `x`). The constant names must
     * therefore read as valid ImpalaQL.
     */
    @Override
    public String visit(AEGeneralAggrFn aggrFnNode) throws ErrorException 
    {
        return aggrFnNode.getAggrFnId().name() + "(" + 
               aggrFnNode.getSetQuantifier().name() + " " +
               aggrFnNode.getOperand().acceptVisitor(this) + ")";
    }

    /**
     * Builds INSERT INTO with an optional backquoted column list, then appends the values once per
     * execution context. Table-constructor values become extra comma-separated rows; query values
     * become repeated statements separated by ';'.
     */
    @Override
    public String visit(AEInsert insertNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder("INSERT INTO ");
        builder.append(insertNode.getTable().acceptVisitor(this));
        // The column list is written without spaces after commas, e.g. (`a`,`b`), and is omitted
        // entirely when the insert names no columns.
        if (0 != insertNode.getInsertColumns().getNumChildren()) 
        {
            builder.append(" (");
            Iterator children = insertNode.getInsertColumns().getChildItr();
            if (children.hasNext()) 
            {
                builder.append("`");
                builder.append(((AEValueExpr)children.next()).getQColumnName().getColName());
                builder.append("`");
            }
            while (children.hasNext()) 
            {
                AEValueExpr nextColName = (AEValueExpr)children.next();
                builder.append(",");
                builder.append("`");
                builder.append(nextColName.getQColumnName().getColName());
                builder.append("`");
            }
            builder.append(")");
        }
        AERelationalExpr values = insertNode.getRelationalExpr();
        // For a VALUES list each parameter set adds a comma separated row. Otherwise each
        // parameter set produces a separate statement, joined by ';'.
        boolean batchInsert = false;
        if (values instanceof AETableConstructor) 
        {
            builder.append(" VALUES ");
        } 
        else
        {
            // A non-constructor source such as a SELECT cannot take further rows, so each
            // parameter set needs its own full statement.
            batchInsert = true;
            builder.append(" ");
        }        
        // Each pass sets m_paramCurrent before visiting the values again, so parameter nodes
        // inside read that context's inputs. With two contexts and VALUES (?) the rows come out as
        // ( 1 ) , ( 2 ); with a SELECT source the output is prefix SELECT … ;prefix SELECT ….
        if (null != m_paramList) 
        {
            // Append parameter value constants to the insert statement
            Iterator contextItr = m_paramList.contextIterator();
            boolean expandSQLExt = false;
            // The prefix is captured before any values are appended, so each repeated statement
            // starts with only INSERT INTO, the table and the column list.
            String insertPrefix = builder.toString();
            while (contextItr.hasNext()) 
            {
                if (batchInsert) 
                {
                    if (expandSQLExt) 
                    {
                        builder.append(";").append(insertPrefix);
                    } 
                    
                    expandSQLExt = true;
                    m_paramCurrent = (ExecutionContext)contextItr.next();
                    builder.append(values.acceptVisitor(this));
                } 
                else
                {
                    if (expandSQLExt) 
                    {
                        builder.append(",");
                    } 

                    expandSQLExt = true;
                    m_paramCurrent = (ExecutionContext)contextItr.next();
                    builder.append(values.acceptVisitor(this));
                }
            }
        }
        else
        {
            builder.append(values.acceptVisitor(this));
        }
        return builder.toString();
    }

    /**
     * Renders <left> <join type> <right> ON <condition>. Operands are translated before the
     * condition, and the join type is written through its toString form.
     */
    @Override
    public String visit(AEJoin joinNode) throws ErrorException 
    {
        String leftChild = joinNode.getLeftOperand().acceptVisitor(this);
        String rightChild = joinNode.getRightOperand().acceptVisitor(this);
        String condition = joinNode.getJoinCondition().acceptVisitor(this);
        
        // <LEFT> <JOIN TYPE> <RIGHT> ON <JOIN CONDITION>
        StringBuilder builder = new StringBuilder(100);
        builder.append(leftChild);
        builder.append(" ");
        builder.append(joinNode.getJoinType().toString());
        builder.append(" ");
        builder.append(rightChild);
        builder.append(" ON ");
        builder.append(condition);
        return builder.toString();
    }

    /**
     * Maps a literal by its type: character strings are quoted with backslashes, single and double
     * quotes escaped, so O'Brien becomes 'O\'Brien'. Numeric kinds pass through as written, and
     * date, time and timestamp values are all cast to TIMESTAMP. Other kinds render as an empty
     * string, which the delimited visitChildren then drops.
     */
    @Override
    public String visit(AELiteral colLiteral) throws ErrorException 
    {
        switch (colLiteral.getLiteralType()) 
        {
            case CHARSTR: 
            {
                // Quote the literal value, escaping backslashes and quotes.
                return "'" + ImpalaQLAENodeVisitor.escapeStringLiteral(colLiteral.getStringValue(), true) + "'";
            }
            case DECIMAL: 
            case APPROXNUM: 
            case USINT: 
            {
                // Retrieve the literal value.
                return colLiteral.getStringValue();
            }
            case NULL: 
            {
                return "NULL";
            }
            case DATE:
            case TIME:
            case TIMESTAMP: 
            {
                // CAST string constants to TIMESTAMP
                return "CAST('" + colLiteral.getStringValue() + "' AS TIMESTAMP)";
            }
            default: return ""; 
        }
    }

    /**
     * Renders (left LIKE right). When an escape character is given, the pattern is rewritten to
     * use backslash escapes, since no ESCAPE clause is emitted. For example, escape '!' and
     * pattern 'a!_b' give 'a\_b'.
     */
    @Override
    public String visit(AELikePredicate likeNode) throws ErrorException 
    {
        String leftOperand = null;
        String rightOperand = null;
        String escapeExpr = null;

        // The ESCAPE clause is not emitted; the escape is handled through the escaped patterns.
        if (likeNode.hasEscapeChar()) 
        {
            AEValueExpr escapeExprNode = likeNode.getEscapeChar();
            // The escape must be a one-character string literal. Any other expression, or a
            // literal of another length, raises the 42000 error below.
            if (escapeExprNode instanceof AELiteral &&
                ((AELiteral)escapeExprNode).getStringValue().length() == 1)
            {
                // Check if the backslash is used as an escape and substitute the escape sequence
                char escapeChar = ((AELiteral)escapeExprNode).getStringValue().charAt(0);
                // With a backslash escape the pattern already uses ImpalaQL's escape syntax and is
                // left unchanged; any other escape character has to be converted.
                boolean replaceEscape = ( escapeChar != '\\') ? true : false;

                // Right operand pattern might be a string literal, so add escaping.
                if (likeNode.getRightOperand() instanceof AELiteral) 
                {
                    String pattern =  ((AELiteral)likeNode.getRightOperand()).getStringValue();
                    if (replaceEscape) 
                    {
                        pattern = replaceEscapeChar(pattern, escapeChar);
                    }
                    // escapeStringLiteral is called with escapeBackslash false because the
                    // backslashes in the pattern now act as LIKE escapes and must reach the server
                    // unchanged; only quotes are escaped.
                    escapeExpr = "'" + ImpalaQLAENodeVisitor.escapeStringLiteral(pattern, false) + "'";
                }
            }
            else
            {
                // Only single character string literals are accepted as escape characters
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                    new String[] {
                        "42000", 
                        "Syntax error or access violation", 
                        "Invalid escape character. Only one character string literals are supported"
                    });
            }
        }
        
        // When the pattern is not a literal, escapeExpr stays null and the right operand is
        // translated as an ordinary expression.
        leftOperand = likeNode.getLeftOperand().acceptVisitor(this);
        if (null != escapeExpr)
            rightOperand = escapeExpr;
        else
            rightOperand = likeNode.getRightOperand().acceptVisitor(this);
        return "(" + leftOperand + " LIKE " + rightOperand + ")";
    }

    /**
     * Renders ( x IN (v1, v2) ). Only the first child of the left operand is used. The value list
     * goes through the delimited visitChildren, so values that translate to empty strings are
     * skipped.
     */
    @Override
    public String visit(AEInPredicate inNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("( ");
        builder.append(inNode.getLeftOperand().getChild(0).acceptVisitor(this));
        builder.append(" IN (");
        visitChildren(inNode.getRightOperand(), ", ", builder);
        builder.append(") )");
        return builder.toString();
    }

    @Override
    public String visit(AEMultiply multiplyNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(multiplyNode.getLeftOperand().acceptVisitor(this));
        builder.append(" * ");
        builder.append(multiplyNode.getRightOperand().acceptVisitor(this));
        builder.append(")");
        return builder.toString();
    }

    /**
     * Only the IS NULL form is produced; a negated test arrives as an AENot around this node and
     * renders as (NOT (`x` IS NULL)).
     */
    @Override
    public String visit(AENullPredicate nullNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(").append(nullNode.getOperand().acceptVisitor(this));
        builder.append(" IS NULL)");
        return builder.toString();
    }

    @Override
    public String visit(AENull nullNode) throws ErrorException 
    {
        return "NULL";
    }

    /**
     * visitChildren joins every child with no separator, so a single operand x gives (-`x`).
     */
    @Override
    public String visit(AENegate negateNode) throws ErrorException 
    {
        return "(-" + visitChildren(negateNode) + ")";
    }

    @Override
    public String visit(AENot notNode) throws ErrorException 
    {
        return "(NOT " + notNode.getOperand().acceptVisitor(this) + ")";
    }

    @Override
    public String visit(AEOr orNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(").append(orNode.getLeftOperand().acceptVisitor(this));
        builder.append(" OR ").append(orNode.getRightOperand().acceptVisitor(this));
        builder.append(")");
        return builder.toString();
    }

    /**
     * A query's translation is just its children's translations concatenated, with nothing added.
     */
    @Override
    public String visit(AEQuery queryNode) throws ErrorException 
    {
        return visitChildren(queryNode);
    }

    /**
     * Resolves a parameter marker to a literal taken from the current execution context. Pushed
     * parameters are fetched from the executor, the rest read from the stored input. Null data
     * becomes NULL and other values go through getParameterValue.
     */
    @Override
    public String visit(AEParameter paramNode) throws ErrorException 
    {
        // Indexes are 1-based, so parameter 3 reads list element 2.
        ParameterInputValue paramValues = 
            m_paramCurrent.getInputs().
                get(paramNode.getIndex() - 1 /* Index is 1 based - Array is 0 based */);

        DataWrapper wrapper = null;
        try 
        {
            if (paramValues.isPushed()) 
            {
                wrapper = m_executor.getDataForPushedParam(1, paramNode.getIndex());
            }
            else
            {
                wrapper = paramValues.getData();
            }

            if (wrapper.isNull()) 
            {
                return "NULL";
            } 
            else 
            {
                return getParameterValue(wrapper);
            }
        } 
        catch (Exception e) 
        {
            // The catch covers every Exception, so ErrorExceptions thrown by getParameterValue for
            // unsupported types are also rethrown as this general HY000 error, with the original
            // attached as the cause.
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(), 
                new String[] {"HY000", "General error", "Unexpected error accessing parameter data"},
                e);
        } 
    }

    /**
     * Renders SELECT [DISTINCT] list FROM source. The source relation is translated before the
     * select list and spliced in after FROM.
     */
    @Override
    public String visit(AEProject projNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder("SELECT ");
        
        // Append the DISTINCT keyword if it was specified in the SQL
        if (m_hasDistinct) 
        {
            // The flag is cleared before the source relation is visited, so a nested project
            // inside a FROM subquery does not also receive DISTINCT.
            builder.append("DISTINCT ");
            m_hasDistinct = false;
        }

        Iterator children = projNode.getChildItr();
        // The source is visited while m_processingSelectList is still false. A nested project
        // inside it also sets the flag back to false on exit, so the flag must be set only after
        // this call.
        String tableName = ((IAENode)children.next()).acceptVisitor(this);

        // Complex typed columns are left out while visiting the select list.
        m_processingSelectList = true;
        // Column references under the projection list return "" for complex types while the flag
        // is set, and visit(AEValueExprList) drops those empties along with their commas.
        String projectList = ((IAENode)children.next()).acceptVisitor(this);
        m_processingSelectList = false;
        return builder.append(projectList).append(" FROM ").append(tableName).toString();
    }

    /**
     * A proxy column translates to whatever value expression it refers to.
     */
    @Override
    public String visit(AEProxyColumn proxyColNode) throws ErrorException 
    {
        return proxyColNode.getReferToValue().acceptVisitor(this);
    }

    /**
     * Renders expr as `label`; visit(AESubQuery) depends on this form when it applies a derived
     * column list.
     */
    @Override
    public String visit(AERename renameNode) throws ErrorException 
    {
        return  renameNode.getOperand().acceptVisitor(this) + " as" + " `" +    
                renameNode.getLabel()+"`";
    }

    /**
     * Renders (CASE WHEN … THEN … ELSE … END). WHEN clauses are joined with single spaces, and the
     * ELSE branch is always written, so the node must carry an else clause.
     */
    @Override
    public String visit(AESearchedCase searchedCaseNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder("(CASE ");
        visitChildren(searchedCaseNode.getWhenClauseList(), " ", builder);
        AEValueExpr elseNode = searchedCaseNode.getElseClause();
        builder.append(" ELSE ").append(elseNode.acceptVisitor(this));
        builder.append(" END)");
        return builder.toString();
    }

    @Override
    public String visit(AESearchedWhenClause searchedWhenNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("WHEN ").append(searchedWhenNode.getWhenCondition().acceptVisitor(this));
        builder.append(" THEN ").append(searchedWhenNode.getThenExpression().acceptVisitor(this));
        return builder.toString();
    }

    @Override
    public String visit(AESimpleCase simpleCaseNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder("(CASE ");
        builder.append(simpleCaseNode.getCaseOperand().acceptVisitor(this));
        // The when-clause list goes to the AENodeList overload, which concatenates without
        // separators. Each simple WHEN clause starts with its own leading space, giving e.g. (CASE
        // `x` WHEN 1 THEN 'a' ELSE 'b' END).
        builder.append(this.visit(simpleCaseNode.getWhenClauseList()));
        AEValueExpr elseNode = simpleCaseNode.getElseOperand();
        builder.append(" ELSE ").append(elseNode.acceptVisitor(this));
        builder.append(" END)");
        return builder.toString();
    }

    /**
     * Joins SET assignments with a bare comma, e.g. `a` = 1,`b` = 2. An empty list yields an empty
     * string.
     */
    @Override
    public String visit(AESetClauseList setClauseList) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        Iterator children = setClauseList.getChildItr();
        boolean firstItrFlag = true;
        while (children.hasNext()) 
        {
            if(firstItrFlag)
            {
                firstItrFlag = false;
            }
            else 
            {
                builder.append(",");                
            }
            AESetClause childNode = (AESetClause)children.next();
            builder.append(childNode.acceptVisitor(this));
        }
        return builder.toString();
    }

    /**
     * Renders a single assignment as target = value; the target is a column reference and is
     * translated with its qualifier.
     */
    @Override
    public String visit(AESetClause setClause) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append(setClause.getLeftOperand().acceptVisitor(this));
        builder.append(" = ");
        builder.append(setClause.getRightOperand().acceptVisitor(this));
        return builder.toString();
    }

    @Override
    public String visit(AESimpleWhenClause whenClauseNode) throws ErrorException 
    {
        return " WHEN " + whenClauseNode.getWhenExpression().acceptVisitor(this) +
            " THEN " + whenClauseNode.getThenExpression().acceptVisitor(this);
    }

    /**
     * Scalar functions are delegated to the shared translator, which is handed this visitor so
     * that function arguments are translated with the same visitor state.
     */
    @Override
    public String visit(AEScalarFn fn) throws ErrorException 
    {
        return new ScalarFunctionTranslator(
            this, 
            ScalarFunctionTranslator.SERVER_TYPE.IMPALA).translateScalarFunction(fn);
    }

    /**
     * Appends the filter condition to the operand's text. HAVING is used when the operand is an
     * aggregate, because the condition then applies to groups, e.g. SELECT … FROM t GROUP BY `x`
     * HAVING (…). Otherwise WHERE is used.
     */
    @Override
    public String visit(AESelect selectNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder(selectNode.getOperand().acceptVisitor(this));
        if (selectNode.getOperand() instanceof AEAggregate) 
            builder.append(" HAVING "); 
        else 
            builder.append(" WHERE "); 
        builder.append(selectNode.getCondition().acceptVisitor(this));
        return builder.toString();
    }

    @Override
    public String visit(AESort sortNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();        
        // The sort's operand is cast straight to AEProject, so only a projection may sit directly
        // beneath a sort.
        AEProject projectNode = (AEProject)sortNode.getOperand();
        // Only the sort's column count of the projection list is selected
        builder.append(visitProject(projectNode, sortNode.getColumnCount()));
      
        builder.append(" ORDER BY ");
        boolean first = true;
        // Sort spec column numbers index the whole projection list, so entries beyond the selected
        // column count can still serve as sort keys. An entry that is a rename is referenced by
        // the name the rename node reports, e.g. ORDER BY total DESC; any other entry is
        // translated again as an expression.
        for (AESortSpec spec : sortNode.getSortSpecs()) 
        {   
            if (first) 
            {
                first = false;
            }
            else 
            {
                builder.append(", ");
            }
            AEValueExpr sortColumn = projectNode.getProjectionList().getChild(spec.getColumnNumber());
            if (!(sortColumn instanceof AERename)) 
            {
                builder.append(sortColumn.acceptVisitor(this));
            } 
            else
            {
                // Renamed columns are referenced by their name
                builder.append(sortColumn.getName());
            }

            if (spec.isAscending()) 
            {
                builder.append(" ASC");
            } 
            else
            {
                builder.append(" DESC");
            }
        }

        return builder.toString();
    }

    /**
     * Subtraction is parenthesized like the other arithmetic nodes, so nested differences keep
     * their grouping.
     */
    @Override
    public String visit(AESubtract subtractNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(subtractNode.getLeftOperand().acceptVisitor(this));
        builder.append(" - ");
        builder.append(subtractNode.getRightOperand().acceptVisitor(this));
        builder.append(")");
        return builder.toString();
    }

    /**
     * Renders (subquery) AS name. When a derived column list is present, the projection is first
     * rewritten so each output column carries the derived name. For example, (SELECT a, b FROM t)
     * AS s(x, y) yields (SELECT `t`.`a` as `x`, `t`.`b` as `y` FROM `t`) AS s.
     */
    @Override
    public String visit(AESubQuery subQueryNode) throws ErrorException 
    {
        // The derived column list is applied by renaming the columns of the project list
        // so that expressions referencing the columns still work.
        StringBuilder query = new StringBuilder(1000);
        if (subQueryNode.hasDerivedColumnList()) 
        {
            AEProject projectNode = null;
            int sortColumnCount = 0;
            // The walk stops at the first AEProject it reaches. A sort met before that project
            // records its column count, because the project can hold extra sort-only columns
            // beyond the derived list.
            AETreeWalker walker = new AETreeWalker(subQueryNode);
            while (walker.hasNext()) 
            {
                IAENode fetchedNode = walker.next();
                if (fetchedNode instanceof AEProject) 
                {
                    projectNode = (AEProject)fetchedNode;
                    break;
                }
                else if (fetchedNode instanceof AESort)
                {
                    // With an order by, the project may hold more columns than the derived
                    // column list; use the sort's column count instead.
                    sortColumnCount = ((AESort)fetchedNode).getColumnCount();
                }
            }

            if (null == projectNode) 
            {
                // A derived column list without any project beneath it cannot be renamed, so
                // translation stops with an HY000 error.
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(), 
                    new String[] {"HY000", "General error", "AETree structure"});
            }

            // Iterate through the project list and rename
            AEValueExprList projList = projectNode.getProjectionList();
            Iterator children = projList.getChildItr();
            // With a sort count of 2 and a projection list of 3 entries, only the first two
            // entries are renamed and the third, sort-only entry is left as it is.
            int columnCount = (sortColumnCount > 0)? sortColumnCount:projList.getNumChildren();
            // The assert only runs when assertions are enabled; otherwise a mismatch between the
            // counts goes unchecked.
            assert(columnCount == subQueryNode.getColumnCount());
            int columnNum = 0;
            while(columnNum < columnCount) 
            {
                AEValueExpr childNode = (AEValueExpr)children.next();
                String columnName = subQueryNode.getColumn(columnNum).getName();
                // Existing rename nodes only get a new name. Other expressions are wrapped in a
                // new rename node and put back at the same position, which changes the tree before
                // the operand is visited.
                if (childNode instanceof AERename)
                {
                    ((AERename)childNode).setName(columnName);
                }
                else 
                {
                    // Create a rename node with the column name from derived column list
                    AERename renameNode = new AERename(columnName, childNode);
                    projList.replaceNode(renameNode, columnNum);
                }

                ++columnNum;
            }
        }

        query.append("(");
        query.append(subQueryNode.getOperand().acceptVisitor(this));
        query.append(")");

        // The correlation name is appended as returned, without backquotes, unlike table names in
        // visit(AETable).
        if (subQueryNode.hasCorrelationName()) 
        {
            query.append(" AS ");
            query.append(subQueryNode.getTableName());
        }

        return query.toString();
    }

    /**
     * Renders each row as " ( … ) " and joins rows with " , "; a constructor with no rows yields
     * an empty string.
     */
    @Override
    public String visit(AETableConstructor tableConstructorNode) throws ErrorException 
    {
        Iterator children = tableConstructorNode.getChildItr();
        StringBuilder builder = new StringBuilder();
        if (children.hasNext()) 
        {
            IAENode childNode = (IAENode)children.next();
            // The parent link is set before a row is visited because the delimited visitChildren
            // checks for a table-constructor parent under an insert to decide whether to add
            // CASTs.
            childNode.setParent(tableConstructorNode);

            builder.append(" ( ");
            builder.append(childNode.acceptVisitor(this));
            builder.append(" ) ");

            while (children.hasNext()) 
            {
                childNode = (IAENode) children.next();
                childNode.setParent(tableConstructorNode);
                builder.append(" , ");
                builder.append(" ( ");
                builder.append(childNode.acceptVisitor(this));
                builder.append(" ) ");
            }
        }

        return builder.toString();
    }

    /**
     * Renders an optionally schema-qualified, backquoted table name with an optional backquoted
     * alias, e.g. `db`.`t` `a`.
     */
    @Override
    public String visit(AETable tableNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        AEQTableName qTableName = tableNode.getBaseQTableName();
        if (qTableName.hasSchemaName()) 
        {
            builder.append('`').append(qTableName.getSchemaName()).append("`.");
        }

        builder.append('`').append(qTableName.getTableName()).append('`');

        if (tableNode.hasCorrelationName()) 
        {
            builder.append(' ').append('`').append(tableNode.getCorrelationName()).append('`');
        }

        return builder.toString();
    }

    @Override
    public String visit(AETop topNode) throws ErrorException 
    {
        // Translate TOP N clause to LIMIT
        if (topNode.isPercent())
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                new String[] {
                    "42000", 
                    "Syntax error or access violation", 
                    "TOP PERCENT is not supported."
                });
        }

        // The first child is the query and the second is the row-count expression, giving for
        // example SELECT … FROM `t` LIMIT 10.
        Iterator children = topNode.getChildItr();
        String select = ((IAENode)children.next()).acceptVisitor(this);
        StringBuilder limitClause = new StringBuilder("LIMIT ");
        limitClause.append(((IAENode)children.next()).acceptVisitor(this));

        return select + " " + limitClause;        
    }

    /**
     * A value list is comma-separated through the delimited visitChildren. Empty translations are
     * dropped, and rows of an insert's table constructor are cast per target column.
     */
    @Override
    public String visit(AEValueExprList proList) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        visitChildren(proList, ", ", builder);
        return builder.toString();
    }

    /**
     * The operand is a relation whose translation is placed directly after exists, e.g. (exists
     * SELECT …); this method adds no inner parentheses.
     */
    @Override
    public String visit(AEExistsPredicate predicate) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append("exists ");
        builder.append(predicate.getOperand().acceptVisitor(this));
        builder.append(")");

        return builder.toString();
    }

    /**
     * Every child relation is wrapped in its own parentheses and the results are concatenated, so
     * a single child gives (SELECT …).
     */
    @Override
    public String visit(AEValueSubQuery subQuery) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        Iterator children = subQuery.getChildItr();
        while (children.hasNext()) 
        {
            AERelationalExpr childNode = (AERelationalExpr)children.next();
            builder.append("(" + childNode.acceptVisitor(this) +")");
        }
        return builder.toString();
    }

    /**
     * Both branches are translated first and then joined around UNION or UNION ALL, depending on
     * whether the ALL option is present.
     */
    @Override
    public String visit(AEUnion unionNode) throws ErrorException 
    {
        String leftChild = unionNode.getLeftOperand().acceptVisitor(this);
        String rightChild = unionNode.getRightOperand().acceptVisitor(this);
        StringBuilder builder = new StringBuilder();
        builder.append(leftChild);
        builder.append(" ");
        builder.append(unionNode.isAllOptPresent()? " UNION ALL":" UNION");
        builder.append(" ");
        builder.append(rightChild);
        return builder.toString();
    }

    /**
     * Renders UPDATE table SET assignments, adding a WHERE clause only when the condition is not
     * the constant true node.
     */
    @Override
    public String visit(AEUpdate updateNode) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder("UPDATE ");
        builder.append(updateNode.getTable().acceptVisitor(this));
        builder.append(" SET ");
        builder.append(updateNode.getSetClauses().acceptVisitor(this));

        AEBooleanExpr updateCondition = updateNode.getUpdateCondition();
        
        // Omit the WHERE clause when the condition is always true.
        if (! (updateCondition instanceof AEBooleanTrue)) 
        {
            builder.append(" WHERE ");
            builder.append(updateCondition.acceptVisitor(this));
        }
        return builder.toString();
    }

    /**
     * Node lists concatenate their children without separators; simple CASE relies on this for its
     * WHEN clauses.
     */
    @Override
    public String visit(AENodeList<? extends IAENode> nodeList) throws ErrorException 
    {
        return visitChildren(nodeList);
    }

    @Override 
    public String defaultVisit(IAENode node) throws ErrorException 
    {
        // Every node kind without its own override ends here and fails with a 42000 error naming
        // the node through its log string.
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(), 
            new String[] {
                "42000", 
                "Syntax error or access violation", 
                node.getLogString() + " is not supported"});
    }

    /**
     * Helper to decide whether a comma delimited implicit join list may be used.
     * @param serverVersion The server version.
     * @return false for versions after 1.2.1 and before 2.1.0, true otherwise.
     */
    private static boolean allowImplicitJoin(IServerVersion serverVersion) 
    {
        // Compares enum ordinals, so the result depends on the version constants being declared in
        // release order. Only versions strictly between 1.2.1 and 2.1.0 get CROSS JOIN; both
        // endpoint versions keep the comma list. A server version of another IServerVersion class
        // makes this cast throw ClassCastException.
        int version = ((ImpalaJDBCServerVersion)serverVersion).ordinal();
        if(ImpalaJDBCServerVersion.Im_1_2_1.ordinal() < version && 
           ImpalaJDBCServerVersion.Im_2_1_0.ordinal() > version)
        {
            return false;
        } 
        else 
        {
            return true;
        }
    }

    /**
     * Helper for escaping parameter values/strings appropriately to push down
     * @param paraValue The string to escape.
     * @param escapeBackslash Whether backslashes are escaped as well.
     * @return The escaped string.
     */
    private static String escapeStringLiteral(String paraValue, boolean escapeBackslash) 
    {
        // Backslashes are doubled before quotes are escaped; in the other order the backslashes
        // just added before quotes would be doubled again. For example a\b becomes a\\b and it's
        // becomes it\'s.
        if (escapeBackslash) {
            return paraValue.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
        } else {
            return paraValue.replace("'", "\\'").replace("\"", "\\\"");
        }
    }

    /**
     * Helper to retrieve scalar type values from a data wrapper
     * @param wrapper   The data wrapper containing a scalar value.
     * @return  The literal string representation of the value.
     * @throws ErrorException
     * @throws IncorrectTypeException
     */
    private String getParameterValue(DataWrapper wrapper) throws ErrorException, IncorrectTypeException
    {
        // Turns the parameter's JDBC type code into literal text. Numeric types use their string
        // forms, character types are quoted and escaped, binary data is decoded as UTF-8 and
        // quoted, and dates and timestamps are cast to TIMESTAMP. The remaining listed codes and
        // any unknown code throw translation errors.
        switch (wrapper.getType()) 
        {
            case Types.BOOLEAN:
            case Types.BIT:
                // Booleans render as true or false, which the server reads as boolean literals.
                return String.valueOf(wrapper.getBoolean());
            case Types.TINYINT:
                return String.valueOf(wrapper.getTinyInt());
            case Types.SMALLINT:
                return String.valueOf(wrapper.getSmallInt());
            case Types.INTEGER:
                return String.valueOf(wrapper.getInteger());
            case Types.BIGINT:
                return wrapper.getBigInt().toString();
            case Types.FLOAT:
                return String.valueOf(wrapper.getFloat());
            case Types.DOUBLE:
                return String.valueOf(wrapper.getDouble());
            case Types.REAL:
                return String.valueOf(wrapper.getReal());
            case Types.NUMERIC:
                return wrapper.getNumeric().toString();
            case Types.DECIMAL:
                return wrapper.getDecimal().toString();
            case Types.CHAR:
            case -8: // wide char
                return "'" + 
                    ImpalaQLAENodeVisitor.escapeStringLiteral(wrapper.getChar(), true) + "'";
            case Types.VARCHAR:
            case -9: // wide varchar
                return "'" + 
                    ImpalaQLAENodeVisitor.escapeStringLiteral(wrapper.getVarChar(), true) + "'";
            case Types.LONGVARCHAR:
            case -10: // wide long varchar
                return "'" + 
                    ImpalaQLAENodeVisitor.escapeStringLiteral(wrapper.getLongVarChar(), true) + "'";
            case Types.BINARY:
                // Binary data is decoded as UTF-8 before quoting.
                return "'" + 
                    ImpalaQLAENodeVisitor.escapeStringLiteral(
                        new String(wrapper.getBinary(), StandardCharsets.UTF_8), true) + "'";
            // Variable and long binary values are decoded and quoted the same way as fixed binary.
            case Types.VARBINARY:
                return "'" + 
                    ImpalaQLAENodeVisitor.escapeStringLiteral(
                        new String(wrapper.getVarBinary(), StandardCharsets.UTF_8), true) + "'";
            case Types.LONGVARBINARY:
                return "'" + 
                    ImpalaQLAENodeVisitor.escapeStringLiteral(
                        new String(wrapper.getLongVarBinary(), StandardCharsets.UTF_8), true) + "'";
            // Both DATE and TIMESTAMP parameters are cast to TIMESTAMP, the same target type used
            // for date and time literals in visit(AELiteral).
            case Types.DATE:
                return "CAST( '" + wrapper.getDate().toString() + "' AS TIMESTAMP)";
            case Types.TIMESTAMP:
                return "CAST( '" + wrapper.getTimestamp().toString() + "' AS TIMESTAMP)" ;
            case Types.TIME:
            case -11:
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                    new String[] {
                        "42000", 
                        "Syntax error or access violation", 
                        "Parameter type not supported"
                    });
            }
            // Interval types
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
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                    new String[] {
                        "42000", 
                        "Syntax error or access violation", 
                        "Interval types are not supported"
                    });
            }    
            // Any type code not listed above is treated as unexpected and rejected with HY000
            // rather than 42000.
            default:
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                    new String[] {
                        "HY000", 
                        "General error", 
                        "Unexpected datatype returned from parameter"
                    });
        }
    }

    /**
     * Helper to replace an escape character with a backslash which is ImpalaQL's
     * default escape character
     * 
     * @param escapedLiteral The String that is escaped by escapeChar
     * @param escapeChar The escape character to be converted.
     * @return  An escaped string for the Impala pattern.
     */
    private String replaceEscapeChar(String escapedLiteral, char escapeChar) 
    {
        // Replace any regular backslash with an escaped backslash
        String backslashHandledStr = escapedLiteral.replace("\\", "\\\\");
        // First doubles existing backslashes so they stay literal. Then each escape character
        // becomes a backslash, and the character after it is copied unchanged and not tested
        // again. With escape '!': 50!% gives 50\%, !! gives \!, and a\b gives a\\b. An escape at
        // the very end leaves a trailing backslash.
        StringBuilder escapedExpr = new StringBuilder(backslashHandledStr.length());
        for (int i = 0; i < backslashHandledStr.length(); ++i) 
        {
            char c = backslashHandledStr.charAt(i);
            if (c == escapeChar) 
            {
                escapedExpr.append('\\');
                i++;
                if (i < backslashHandledStr.length()) 
                {
                    escapedExpr.append(backslashHandledStr.charAt(i));
                }                        
            } 
            else 
            {
                escapedExpr.append(c);
            }                    
        }

        return escapedExpr.toString();
    }

    /**
     * Helper to add CAST expression when passing in parameterized insert values
     * 
     * @param insertNode The insert
     * @param paramInput  The parameter value
     * @param columnNumber  The position of the table column.
     * @return The value, cast to the target column type where needed.
     * @throws ErrorException
     */
    private String translateInsertValues(AEInsert insertNode, String paramInput, int columnNumber) throws ErrorException
    {
        // Chooses the target column by position, from the explicit insert column list when there
        // is one, otherwise from the table's own columns. Values for CHAR and VARCHAR columns are
        // wrapped in a cast to the column's type name. For example, 'abc' for a VARCHAR column of
        // length 10 gives CAST('abc' AS VARCHAR(10) ) on servers that accept lengths.
        StringBuilder builder = new StringBuilder();
        String castType = null;
        
        // Used the column type metadata from the target insert table/column
        IColumn targetColumn = null;
        if (0 != insertNode.getInsertColumns().getNumChildren())
        {
            AEValueExpr targetColumnNode = insertNode.getInsertColumns().getChild(columnNumber);
            if (null != targetColumnNode)
            {
                targetColumn = targetColumnNode.getColumn();
            }
        }
        else
        {
            targetColumn = insertNode.getTable().getColumn(columnNumber);
        }
        
        // Use target column type metadata to CAST the literal to insert the correct value
        Short typeCode = targetColumn.getTypeMetadata().getType();
        String fullTypeName = targetColumn.getTypeMetadata().getTypeName();
        
        // CHAR and VARCHAR target columns get an explicit cast to their type.
        if ((typeCode == Types.CHAR || typeCode == -8) && 
            (fullTypeName.startsWith("CHAR")) || 
                (typeCode == Types.VARCHAR || typeCode == -9) && 
            (fullTypeName.startsWith("VARCHAR")))
        {
            castType = fullTypeName;
        }
        
        if (null != castType) 
        {
            builder.append("CAST("); 
        }
        builder.append(paramInput);
        if (null != castType)
        {
            builder.append(" AS ");
            builder.append(castType);
            // The length is added when the server supports lengths for either CHAR or VARCHAR,
            // whichever of the two the target column uses.
            if (m_serverVersionUtils.supportsCharLength(m_serverVersion) || 
                m_serverVersionUtils.supportsVarcharLength(m_serverVersion)) 
            {
                builder.append("(");
                builder.append(targetColumn.getColumnLength());
                builder.append(")");
            }
            builder.append(" )");
        }
        
        return builder.toString();
    }

    /**
     * Helper to translate projection node to SQL
     * @param projNode  The project node.
     * @param columnCount The number of columns in projection list.
     * @return The SELECT ... FROM ... clause.
     * @throws ErrorException
     */
    private String visitProject(AEProject projNode, int columnCount) throws ErrorException 
    {
        // A variant of visit(AEProject) used by sorts. It writes only the first columnCount
        // projection entries and does not set m_processingSelectList, so complex-typed columns are
        // not left out here. The first entry is always written; with columnCount 2 and list a, b,
        // c it gives SELECT a, b FROM source.
        StringBuilder builder = new StringBuilder("SELECT ");
        if (m_hasDistinct) 
        {
            builder.append("DISTINCT ");
            m_hasDistinct = false;
        }

        Iterator children = projNode.getChildItr();
        // As in visit(AEProject), the source relation is translated before the columns and placed
        // after FROM.
        String tableName = ((IAENode)children.next()).acceptVisitor(this);

        // Visit the first columnCount columns of the projection list
        Iterator projColumnItr = ((IAENode)children.next()).getChildItr();
        builder.append(((IAENode)projColumnItr.next()).acceptVisitor(this));
        int colidx = 1;
        while (colidx < columnCount) 
        {
            builder.append( ", ").append(((IAENode)projColumnItr.next()).acceptVisitor(this));
            colidx++;
        }
        return builder.append(" FROM ").append(tableName).toString();
    }

    /**
     * Helpers that concatenate the translations of a node's children.
     * @param node
     * @return
     * @throws ErrorException
     */
    private String visitChildren(IAENode node) throws ErrorException 
    {
        // Concatenates child translations with no separator; used where a node's output is just
        // its children's.
        StringBuilder builder = new StringBuilder();
        visitChildren(node, builder);
        return builder.toString();
    }

    private void visitChildren(IAENode node, StringBuilder builder) throws ErrorException 
    {
        Iterator children = node.getChildItr();
        while (children.hasNext()) 
        {
            builder.append(((IAENode)children.next()).acceptVisitor(this));
        }   
    }

    /**
     * Joins child translations with a delimiter in one of two modes. In insert rows each value
     * goes through translateInsertValues with its zero-based position. Otherwise leading empty
     * translations are skipped and later empty ones are omitted together with their delimiter, so
     * "", `b`, "", `d` gives `b`, `d`. An all-empty list gives an empty string.
     */
    private void visitChildren(IAENode node, String delimiter, StringBuilder builder) 
        throws ErrorException 
    {
        Iterator children = node.getChildItr();
        if (children.hasNext()) 
        {
            // The insert mode applies only to a list whose parent is a table constructor whose
            // parent is an insert. visit(AETableConstructor) sets those parent links just before
            // visiting each row.
            if (node.getParent() instanceof AETableConstructor &&
                node.getParent().getParent() instanceof AEInsert) 
            {
                // Insert CAST functions around parameter values.
                AEInsert insertNode = (AEInsert)node.getParent().getParent();
                int columnNumber = 0;
                // The postfix increment passes 0 for the first value and 1, 2, … for the following
                // ones, matching each value to the target column at the same position.
                builder.append(translateInsertValues(
                    insertNode, ((IAENode)children.next()).acceptVisitor(this), columnNumber++));
                while (children.hasNext())
                {
                    builder.append(delimiter);
                    builder.append(translateInsertValues(
                        insertNode, ((IAENode)children.next()).acceptVisitor(this), columnNumber++));
                }
            }
            else 
            {
                // Skip empty translations, such as omitted complex type columns
                String childValue = ((IAENode)children.next()).acceptVisitor(this);
                // Leading empty results are skipped so the output does not start with a delimiter;
                // if every child is empty, the last empty string is appended and adds nothing.
                while (0 == childValue.length() && children.hasNext()) 
                {
                    childValue = ((IAENode)children.next()).acceptVisitor(this);
                }
                builder.append(childValue);
                while (children.hasNext()) 
                {
                    childValue = ((IAENode)children.next()).acceptVisitor(this);
                    if (0 != childValue.length()) 
                    {
                        builder.append(delimiter).append(childValue);
                    }
                }
            }
        }    
    }
}
