package com.wellerix.hivecommon.querytranslation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.hivecommon.IServerVersion;
import com.wellerix.hivecommon.IServerVersionUtils;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * Translates an algebraic statement tree into the server's query language.
 */
public interface IQueryTranslator
{
    /**
     * Translates the first statement of the list.
     *
     * @param aeStatements the statements built from the SQL text.
     * @param contexts the parameter values to inline.
     * @param queryExecutor the executor running the translation.
     * @param versionUtils the platform's version helpers.
     * @param serverVersion the server's version.
     * @return the query text for the server.
     * @throws ErrorException if the statement cannot be translated.
     */
    String translate(AEStatements aeStatements, ExecutionContexts contexts,
            SqlQueryExecutor queryExecutor, IServerVersionUtils versionUtils,
            IServerVersion serverVersion) throws ErrorException;

    /**
     * @return the result columns of the last translated query, or null.
     */
    ArrayList<IColumn> getSelectColumns();
}
