package com.wellerix.dsi.dataengine.impl;

import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.dsi.dataengine.utilities.OrderType;
import com.wellerix.dsi.exceptions.ParsingException;
import com.wellerix.dsi.utilities.DSIMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of a statement's data engine: prepares queries and answers the catalog functions.
 */
public abstract class DSIDataEngine
{
    private final IStatement m_statement;

    /**
     * @param in_statement The statement that owns the engine.
     */
    protected DSIDataEngine(IStatement in_statement)
    {
        // Logging goes through the statement, so it must not be null.
        m_statement = in_statement;
    }

    /**
     * @return The statement's log.
     */
    public ILogger getLog()
    {
        return m_statement.getLog();
    }

    /**
     * @return The statement that owns the engine.
     */
    public IStatement getParentStatement()
    {
        return m_statement;
    }

    /**
     * Prepares a query.
     *
     * @param in_sql The query text.
     * @return The executor of the query.
     * @throws ParsingException If the query cannot be parsed.
     * @throws ErrorException If the query cannot be prepared.
     */
    public abstract IQueryExecutor prepare(String in_sql) throws ParsingException, ErrorException;

    /**
     * Prepares a batch of queries; not supported by default.
     *
     * @param in_sql The query texts.
     * @return Never returns.
     * @throws ParsingException Not thrown here.
     * @throws ErrorException Always (not implemented).
     */
    public IQueryExecutor prepareBatch(List<String> in_sql) throws ParsingException, ErrorException
    {
        // Every call throws; subclasses override this to support batches.
        throw DSITypeUtilities.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    /**
     * Allows direct execution of data-changing statements; nothing to do by default.
     */
    public void setDirectExecute()
    {
    }

    /**
     * Answers a catalog function: creates the metadata source through makeNewMetadataSource and
     * presents its rows in the JDBC layout of the function, filtered by the restrictions.
     *
     * @param in_sourceID The catalog function.
     * @param in_restrictions The function's arguments in JDBC order (null = no restriction);
     *            names are JDBC patterns (%, _, \ escapes), matched case-insensitively.
     * @param in_catalog The current catalog.
     * @param in_schema The current schema.
     * @param in_convertCatalogSchemaRestrictions Passed on to the source.
     * @param in_orderType Whether the rows are sorted in the function's JDBC order.
     * @return The result, already read and detached from the source.
     * @throws ErrorException If the source fails.
     */
    public IResultSet makeNewMetadataResult(MetadataSourceID in_sourceID, ArrayList<String> in_restrictions,
        String in_catalog, String in_schema, boolean in_convertCatalogSchemaRestrictions,
        OrderType in_orderType) throws ErrorException
    {
        // Logs all arguments on entry.
        LogUtilities.logFunctionEntrance(getLog(), in_sourceID, in_restrictions, in_catalog, in_schema,
            in_convertCatalogSchemaRestrictions, in_orderType);
        // The source gets only the literal restrictions, so it may return rows that a pattern
        // would reject.
        IMetadataSource source = makeNewMetadataSource(in_sourceID,
            DSIMetadataResultFactory.makeLiteralRestrictions(in_sourceID, in_restrictions), in_catalog,
            in_schema, in_convertCatalogSchemaRestrictions);
        // The original restrictions, patterns included, filter the rows here; the literal map
        // above only narrows what the source produces.
        return DSIMetadataResultFactory.makeResult(source, in_sourceID, in_restrictions, in_orderType);
    }

    /**
     * Creates the metadata source of a catalog function.
     *
     * @param in_sourceID The catalog function.
     * @param in_literalRestrictions The restrictions without wildcards, keyed by name tag.
     * @param in_catalog The current catalog.
     * @param in_schema The current schema.
     * @param in_convertCatalogSchemaRestrictions Whether restrictions are converted by an intermediary layer.
     * @return The source.
     * @throws ErrorException If the source cannot be created.
     */
    protected abstract IMetadataSource makeNewMetadataSource(MetadataSourceID in_sourceID,
        Map<MetadataSourceColumnTag, String> in_literalRestrictions, String in_catalog, String in_schema,
        boolean in_convertCatalogSchemaRestrictions) throws ErrorException;

    /**
     * Releases the engine.
     */
    public void close()
    {
    }
}
