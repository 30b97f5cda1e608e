package com.wellerix.sqlengine.aeprocessor.aebuilder;

import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.sqlengine.aeprocessor.AEQTableName;
import com.wellerix.sqlengine.aeprocessor.AEUtils;
import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.AETreeWalker;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.bool.AEBooleanTrue;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AESetClause;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AESetClauseList;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.wellerix.sqlengine.dsiext.dataengine.OpenTableType;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.wellerix.sqlengine.parser.parsetree.PTListNode;
import com.wellerix.sqlengine.parser.parsetree.PTNonterminalNode;
import com.wellerix.sqlengine.parser.type.PTNonterminalType;
import com.wellerix.sqlengine.parser.type.PTPositionalType;
import com.wellerix.sqlengine.utilities.SQLEngineMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.util.Comparator;

/**
 * Builds the AE tree of a parse tree: opens the tables, resolves names, computes the metadata and
 * registers the dynamic parameters with the context.
 */
public final class AEBuilder
{
    private final SqlDataEngineContext m_context;

    private AEBuilder(SqlDataEngineContext in_context)
    {
        m_context = in_context;
    }

    /**
     * @param in_root The statement node from the parser.
     * @param in_context The context of the prepare; its dynamic parameter list receives the `?`
     *                   parameters in text order.
     * @return The statements.
     * @throws ErrorException SQLEngineException for what the tree cannot represent, unknown
     *                        tables or columns, and type errors.
     */
    public static AEStatements build(IPTNode in_root, SqlDataEngineContext in_context) throws ErrorException
    {
        AEStatements statements = new AEStatements(in_context);
        IAEStatement statement = new AEBuilder(in_context).buildStatement(in_root);
        statements.addStatement(statement);
        // Runs once the statement is attached, so it covers the whole tree.
        statements.reprocessMetadata();
        // Runs after the metadata pass, because it reads each column reference's type metadata.
        checkComplexColumns(statement);
        // Parameters are registered in build order, not text order. The WHERE clause is built
        // before SET, so in UPDATE t SET a = ? WHERE b = ? the second marker is registered first.
        // Likewise COALESCE builds its last argument first. The sort restores marker-index order.
        in_context.getDynamicParameters().sort(Comparator.comparingInt(AEParameter::getIndex));
        return statements;
    }

    SqlDataEngineContext getContext()
    {
        return m_context;
    }

    /**
     * Computes the node's metadata from its (complete) children.
     */
    <N extends AENode> N md(N in_node) throws ErrorException
    {
        // Call only after every child is attached and has its own metadata, since the node's
        // metadata is computed from them.
        in_node.updateMetadata(m_context);
        return in_node;
    }

    /**
     * @return A parameter node for the marker; the first node of each number is registered with
     * the context.
     */
    AEParameter newParameter(PTDynamicParameterNode in_node)
    {
        // A new node is returned on every call. A repeated index gets its own node but is
        // registered only once.
        AEParameter parameter = new AEParameter(in_node.getIndex());
        for (AEParameter registered : m_context.getDynamicParameters())
        {
            if (registered.getIndex() == in_node.getIndex())
            {
                return parameter;
            }
        }
        m_context.getDynamicParameters().add(parameter);
        return parameter;
    }

    /**
     * Opens a table through the data engine.
     *
     * @param in_tableName A TABLE_NAME node.
     * @param in_correlationName The alias, or null.
     */
    AETable openTable(IPTNode in_tableName, String in_correlationName, OpenTableType in_type) throws ErrorException
    {
        String catalog = AEUtils.getIdentifierString(child(in_tableName, PTPositionalType.CATALOG_IDENT));
        String schema = AEUtils.getIdentifierString(child(in_tableName, PTPositionalType.SCHEMA_IDENT));
        String table = AEUtils.getIdentifierString(child(in_tableName, PTPositionalType.TABLE_IDENT));
        // catalog and schema are null when omitted. A null result means the engine has no such
        // table.
        DSIExtJResultSet result = m_context.getDataEngine().openTable(catalog, schema, table, in_type);
        if (null == result)
        {
            throw new SQLEngineException(SQLEngineMessageKey.TABLE_NOT_FOUND.name(), table);
        }
        return new AETable(new AEQTableName(schema, table), in_correlationName, result.getSelectColumns());
    }

    /**
     * @return The child at the position, or null if the node has none there.
     */
    static IPTNode child(IPTNode in_node, PTPositionalType in_position)
    {
        // Only valid for nonterminal nodes; any other node fails the cast.
        return ((PTNonterminalNode) in_node).getChild(in_position);
    }

    /**
     * @return The node's nonterminal type, or null for a terminal or list node.
     */
    static PTNonterminalType type(IPTNode in_node)
    {
        return (in_node instanceof PTNonterminalNode) ? ((PTNonterminalNode) in_node).getNonterminalType() : null;
    }

    private IAEStatement buildStatement(IPTNode in_root) throws ErrorException
    {
        PTNonterminalType type = type(in_root);
        if (PTNonterminalType.SELECT_STATEMENT == type || PTNonterminalType.UNION == type)
        {
            return new AEQuery(new AEQueryBuilder(this, null).buildQuery(in_root));
        }
        if (PTNonterminalType.INSERT_STATEMENT == type)
        {
            return buildInsert(in_root);
        }
        if (PTNonterminalType.UPDATE_STATEMENT != type && PTNonterminalType.DELETE_STATEMENT != type)
        {
            throw SQLEngineExceptionFactory.invalidParseTreeException();
        }
        // UPDATE and DELETE both open the table with the UPDATE open type.
        AETable table = openTable(child(in_root, PTPositionalType.TABLE_NAME), null, OpenTableType.UPDATE);
        // The scope has no outer scope and holds only the target table, so names resolve only
        // against its columns.
        AEScope scope = new AEScope(null);
        scope.add(table);
        AEExprBuilder exprBuilder = new AEExprBuilder(this, scope);
        IPTNode where = child(in_root, PTPositionalType.WHERE);
        // An absent WHERE becomes a constant true, so AEDelete and AEUpdate always get a
        // condition.
        AEBooleanExpr condition = where.isEmptyNode() ? new AEBooleanTrue() : exprBuilder.buildCondition(where);
        if (PTNonterminalType.DELETE_STATEMENT == type)
        {
            return new AEDelete(table, condition);
        }
        AESetClauseList setClauses = new AESetClauseList();
        PTListNode setList = (PTListNode) child(in_root, PTPositionalType.SET_CLAUSE_LIST);
        for (int i = 0; i < setList.numChildren(); i++)
        {
            IPTNode setClause = setList.getChild(i);
            // SET columns are unqualified and resolved by name alone against the target table.
            AEColumnReference column = scope.resolve(
                null, null, AEUtils.getIdentifierString(child(setClause, PTPositionalType.COLUMN_NAME)));
            setClauses.addNode(md(new AESetClause(
                column, exprBuilder.buildValue(child(setClause, PTPositionalType.VALUE_EXPRESSION)))));
        }
        return new AEUpdate(table, setClauses, condition);
    }

    private AEInsert buildInsert(IPTNode in_root) throws ErrorException
    {
        AETable table = openTable(child(in_root, PTPositionalType.TABLE_NAME), null, OpenTableType.INSERT);
        IPTNode insertList = child(in_root, PTPositionalType.INSERT_LIST);
        IPTNode columnList = child(insertList, PTPositionalType.COLUMN_LIST);
        AEValueExprList columns = new AEValueExprList();
        if (!columnList.isEmptyNode())
        {
            AEScope scope = new AEScope(null);
            scope.add(table);
            for (int i = 0; i < ((PTListNode) columnList).numChildren(); i++)
            {
                columns.addNode(scope.resolve(null, null, AEUtils.getIdentifierString(((PTListNode) columnList).getChild(i))));
            }
        }
        // Without a column list a value is expected for every table column. For example, a
        // three-column table needs three values per row.
        int count = columns.getNumChildren() > 0 ? columns.getNumChildren() : table.getColumnCount();
        IPTNode source = child(insertList, PTPositionalType.QUERY_EXPRESSION);
        AERelationalExpr relation;
        // A VALUES clause comes as a list node; anything else is taken as a query.
        if (source instanceof PTListNode)
        {
            // The scope holds no table, so a column name in a VALUES row has nothing to resolve
            // against.
            AEExprBuilder exprBuilder = new AEExprBuilder(this, new AEScope(null));
            AETableConstructor values = new AETableConstructor();
            for (int row = 0; row < ((PTListNode) source).numChildren(); row++)
            {
                AEValueExprList rowValues = exprBuilder.buildValues((PTListNode) ((PTListNode) source).getChild(row));
                // Every row is checked on its own, so a single short row fails the whole insert.
                checkCount(count, rowValues.getNumChildren());
                values.addRow(rowValues);
            }
            relation = values;
        }
        else
        {
            relation = new AEQueryBuilder(this, null).buildQuery(source);
            checkCount(count, relation.getColumnCount());
        }
        // md runs last, once the columns and the source are complete.
        return md(new AEInsert(table, columns, relation));
    }

    /**
     * @throws ErrorException If the counts of columns differ.
     */
    static void checkCount(int in_expected, int in_actual) throws ErrorException
    {
        if (in_expected != in_actual)
        {
            // The message carries no counts.
            throw new SQLEngineException(SQLEngineMessageKey.COLUMN_COUNT_MISMATCH.name());
        }
    }

    /**
     * Complex-typed columns may only be plain select-list items (the translators leave them out
     * there); anywhere else they cannot be translated.
     */
    private static void checkComplexColumns(IAEStatement in_statement) throws ErrorException
    {
        for (AETreeWalker walker = new AETreeWalker(in_statement); walker.hasNext(); )
        {
            IAENode node = walker.next();
            if (node instanceof AEColumnReference)
            {
                TypeMetadata type = ((AEColumnReference) node).getTypeMetadata();
                // A type name containing '<' counts as complex, for example "ARRAY<INT>". Missing
                // metadata or a missing type name counts as not complex.
                boolean isComplex = null != type && null != type.getTypeName() && type.getTypeName().contains("<");
                // Allowed only as a direct item of a projection's value list. The same column
                // inside a function, a condition or a SET value fails.
                if (isComplex && !(node.getParent() instanceof AEValueExprList && node.getParent().getParent() instanceof AEProject))
                {
                    throw new SQLEngineException(
                        SQLEngineMessageKey.UNSUPPORTED_COLUMN_TYPE.name(), ((AEColumnReference) node).getName());
                }
            }
        }
    }
}
