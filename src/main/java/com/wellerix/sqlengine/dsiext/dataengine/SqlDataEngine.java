package com.wellerix.sqlengine.dsiext.dataengine;

import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.dataengine.impl.DSIDataEngine;
import com.wellerix.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.sqlengine.aeprocessor.aebuilder.AEBuilder;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.parser.DefaultLimitChecker;
import com.wellerix.sqlengine.parser.PTParser;
import com.wellerix.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A data engine that prepares SQL-92 text through the SQL engine: parse, build the AE tree against
 * the tables the engine opens, then hand the statements to the engine's query executor.
 */
public abstract class SqlDataEngine extends DSIDataEngine
{
    /** Context of the latest prepare. */
    private SqlDataEngineContext m_context;

    /**
     * @param in_statement The statement that owns the engine.
     */
    protected SqlDataEngine(IStatement in_statement)
    {
        super(in_statement);
    }

    /**
     * Parses the text, builds its AE statements and returns the executor createQueryExecutor
     * makes of them.
     *
     * @param in_sql The SQL text.
     * @return The executor.
     * @throws ParsingException If the text is not valid SQL.
     * @throws ErrorException If the statement cannot be built (SQLEngineException for unsupported
     *             constructs) or the executor cannot be created.
     */
    @Override
    public IQueryExecutor prepare(String in_sql) throws ParsingException, ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog(), in_sql);
        DefaultLimitChecker checker = new DefaultLimitChecker();
        // The limits are read from the owning connection before parsing, because the parser is
        // handed the checker.
        checker.initLimitCheckValues(getParentStatement().getParentConnection());
        // A syntax error throws here, before m_context is replaced, so getContext keeps returning
        // the previous prepare's context.
        IPTNode root = PTParser.parse(in_sql, checker);
        // A fresh context per prepare gives each prepare its own coercion handler and its own "?"
        // list. It exists before the build because the builder is handed it.
        m_context = new SqlDataEngineContext(this);
        AEStatements statements = AEBuilder.build(root, m_context);
        // createQueryExecutor runs while m_context still holds this prepare's context, so an
        // executor built from getContext() gets the matching parameters.
        return createQueryExecutor(statements);
    }

    /**
     * @return A new coercion handler for a prepare.
     */
    public abstract ICoercionHandler createCoercionHandler();

    /**
     * Opens a table for the SQL engine.
     *
     * @param in_catalog The catalog, null when the statement names none.
     * @param in_schema The schema, null when the statement names none.
     * @param in_table The table.
     * @param in_openType What the table is opened for.
     * @return The table, or null if it does not exist.
     * @throws ErrorException If the table cannot be opened.
     */
    public abstract DSIExtJResultSet openTable(String in_catalog, String in_schema, String in_table,
        OpenTableType in_openType) throws ErrorException;

    /**
     * Opens a stored procedure.
     *
     * @return The procedure, or null if it does not exist.
     * @throws ErrorException If the procedure cannot be opened.
     */
    public abstract StoredProcedure openProcedure(String in_catalog, String in_schema, String in_procedure)
        throws ErrorException;

    /**
     * @param in_statements The built statements.
     * @return The executor of the statements.
     * @throws ErrorException If the statements cannot be executed by this engine.
     */
    protected abstract SqlQueryExecutor createQueryExecutor(AEStatements in_statements) throws ErrorException;

    /**
     * @return The context of the latest prepare.
     */
    protected SqlDataEngineContext getContext()
    {
        // Replaced on every prepare. It is null until a first prepare gets past its parse.
        return m_context;
    }
}
