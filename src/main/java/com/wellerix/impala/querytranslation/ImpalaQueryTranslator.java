package com.wellerix.impala.querytranslation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.hivecommon.IServerVersion;
import com.wellerix.hivecommon.IServerVersionUtils;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hivecommon.querytranslation.IQueryTranslator;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.wellerix.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.wellerix.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <P>
 * This implementation of IQueryTranslator wraps the process of extracting an executable query from a provided list of
 * ExecutionContexts and a list of parsetrees.
 * </P>
 */
public class ImpalaQueryTranslator implements IQueryTranslator
{
	// A list of columns containing the types of this statement's result.
	private ArrayList<IColumn> m_selectColumnRef;
	
	/**
	 * @param contexts
	 *            A list of ExecutionContexts that contain information about the parameters contained within the
	 *            ExecutorQuery.
	 * 
	 * @param queryExecutor
	 *            An instance of SqlQueryExecutor.
	 * 
	 *            <P>
	 *            This function takes the first statement of the given list and translates it.
	 *            </P>
	 * 
	 * @return A string representing Impala QL that has been generated using the
	 *         ParseTrees and afore-passed ExecutionContexts. If no list was passed, the query will be generated as is.
	 */
	public String translate(
		AEStatements aeStatements, ExecutionContexts contexts,
		SqlQueryExecutor queryExecutor, IServerVersionUtils versionUtils,
		IServerVersion hiveVersion) throws ErrorException
	{
		// A translator is only allowed to operate on one statement.
		Iterator statementItr = aeStatements.getStatementItr();
		
		// An empty statement list is an error rather than an empty translation.
		if (false == statementItr.hasNext())
		{
			throw HiveJDBCCommonDriver.s_HiveMessages
			.createGeneralException(HiveJDBCMessageKey.HIVE_TRANSLATION_STATEMENT_ERR
				.name());
		}
		
		// Only the first statement is translated. Any further statements in the list are ignored.
		IAEStatement aeRootNode = (IAEStatement) statementItr.next();
		
		return translate(aeRootNode, contexts, queryExecutor, versionUtils, hiveVersion);
	}
	
	public ArrayList<IColumn> getSelectColumns()
	{
		return m_selectColumnRef;
	}
	
	private String translate(
		IAEStatement aeRootNode, ExecutionContexts contexts,
		SqlQueryExecutor queryExecutor, IServerVersionUtils versionUtils,
		IServerVersion hiveVersion) throws ErrorException
	{
		// Each statement kind gets its own fresh visitor, so no state carries over between
		// translations.
		if (aeRootNode instanceof AEQuery)
		{
			String result =
				((AEQuery) aeRootNode)
				.acceptVisitor(new ImpalaQLAENodeVisitor(contexts, queryExecutor,
					versionUtils, hiveVersion));
			// The result columns are built after the visitor runs. Complex-typed columns are then
			// dropped from that list.
			m_selectColumnRef = ((AEQuery) aeRootNode).createResultSetColumns();
			
			CoreUtils.removeComplexColumns(m_selectColumnRef);
			
			return result;
		}
		
		// For insert, update and delete, m_selectColumnRef is left as it was, so getSelectColumns
		// may still return the columns of an earlier query.
		if (aeRootNode instanceof AEInsert)
		{
			return ((AEInsert) aeRootNode)
				.acceptVisitor(new ImpalaQLAENodeVisitor(contexts, queryExecutor,
					versionUtils, hiveVersion));
		}
		
		if (aeRootNode instanceof AEUpdate)
		{
			return ((AEUpdate) aeRootNode)
				.acceptVisitor(new ImpalaQLAENodeVisitor(contexts, queryExecutor,
					versionUtils, hiveVersion));
		}
		
		if (aeRootNode instanceof AEDelete)
		{
			return ((AEDelete) aeRootNode)
				.acceptVisitor(new ImpalaQLAENodeVisitor(contexts, queryExecutor,
					versionUtils, hiveVersion));
		}
		
		// Any other statement type is reported with the same error as an empty statement list.
		throw HiveJDBCCommonDriver.s_HiveMessages
		.createGeneralException(HiveJDBCMessageKey.HIVE_TRANSLATION_STATEMENT_ERR
			.name());
	}
}
