package com.wellerix.impala.querytranslation;

import com.wellerix.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.querytranslation.IQueryGenerator;
import com.wellerix.sqlengine.aeprocessor.AEUtils;
import com.wellerix.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.sqlengine.parser.parsetree.IPTVisitor;
import com.wellerix.sqlengine.parser.parsetree.PTDefaultParameterNode;
import com.wellerix.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.wellerix.sqlengine.parser.parsetree.PTEmptyNode;
import com.wellerix.sqlengine.parser.parsetree.PTFlagNode;
import com.wellerix.sqlengine.parser.parsetree.PTIdentifierNode;
import com.wellerix.sqlengine.parser.parsetree.PTListNode;
import com.wellerix.sqlengine.parser.parsetree.PTLiteralNode;
import com.wellerix.sqlengine.parser.parsetree.PTNonterminalNode;
import com.wellerix.sqlengine.parser.type.PTNonterminalType;
import com.wellerix.sqlengine.parser.type.PTPositionalType;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * <p>Generates a insert statement corresponding to a given list of parse trees of the query and a list of (optional)
 * ExecutionContexts
 *
 */
public final class ImpalaInsertQueryGenerator implements IPTVisitor<Void>, IQueryGenerator
{
	// / <summary>
	// / The string buffer that will be passed around amongst the Generator's
	// / visitation methods collecting string fragments. Once traversal has
	// / completed the string buffer's final contents are inspected and
	// / returned.
	// / </summary>
	private StringBuilder m_sb = new StringBuilder(1000);
	
	/**
	 * Character string literals up to this many characters are cast to CHAR(n); longer ones are
	 * cast to VARCHAR(n).
	 */
	private static final int CHAR_MAX_LENGTH = 255;
	
	private ExecutionContexts m_contexts;
	
	private HiveJDBCSettings m_settings;
	
	/**
	 * Rendered parameter values wait here in order until the "?" nodes consume them. The values of
	 * one execution context are queued before the rows of VALUES are visited for it, and the
	 * markers of all those rows take them, so no context's values are left for the next one.
	 */
	private Queue<String> m_paramValues = new LinkedList<String>();
	
	/**
	 * The lock is static, so it serializes generate() across every instance of this class and not
	 * only across calls on one generator.
	 */
	private static Object lock = new Object();
	
	public void clear()
	{
		m_sb = new StringBuilder(1000);
	}
	
	/**
	 * The buffer and m_paramValues are reset before the traversal, so no value of an earlier call
	 * is left queued ahead of the new ones.
	 */
	@Override
	public String generate(IPTNode root, HiveJDBCSettings settings, ExecutionContexts contexts)
		throws ErrorException
	{
		synchronized (lock)
		{
			clear();
			m_paramValues.clear();
			
			m_contexts = contexts;
			
			m_settings = settings;
			
			root.acceptVisitor(this);
			
			// The result is read while the lock is still held, so another thread's clear() cannot
			// swap out the buffer before it is returned.
			return this.toString();
		}
	}
	
	public String toString()
	{
		return m_sb.toString();
	}
	
	public Void visit(PTDefaultParameterNode aeNodeRef) throws ErrorException
	{
		throw SQLEngineExceptionFactory.invalidParseTreeException();
	}
	
	// / <summary>
	// / Visit a "?" parameter node.
	// / </summary>
	// / <param name="aeNodeRef"> The node. </param>
	// / <returns> Null </returns>
	public Void visit(PTDynamicParameterNode aeNodeRef) throws ErrorException
	{
		// With no contexts, or once the queue is empty, the marker stays as a literal "?".
		// Otherwise the next queued value is consumed in the order the rows' children are visited.
		if ((null == m_contexts || 0 == m_paramValues.size()))
		{
			m_sb.append('?');
		}
		else
			m_sb.append(m_paramValues.poll());
		return null;
	}
	
	// / <summary>
	// / Visit an empty node.
	// / </summary>
	// / <param name="aeNodeRef"> Node. </param>
	// / <returns> Null. </returns>
	public Void visit(PTEmptyNode aeNodeRef) throws ErrorException
	{
		return null;
	}
	
	// / <summary>
	// / Visit a Flag node.
	// / </summary>
	// / <param name="aeNodeRef"> Node. </param>
	// / <returns> Null. </returns>
	public Void visit(PTFlagNode aeNodeRef) throws ErrorException
	{
		switch (aeNodeRef.getFlagType())
		{
		case STAR:
			m_sb.append('*');
			break;
		case ASC:
			m_sb.append("ASC");
			break;
		case DESC:
			m_sb.append("DESC");
			break;
		case NOT:
			m_sb.append("NOT");
			break;
		case ALL:
			m_sb.append("ALL");
			break;
		case ANY:
			m_sb.append("ANY");
			break;
		case DISTINCT:
			m_sb.append("DISTINCT");
			break;
		case DEFAULT:
			m_sb.append("DEFAULT");
			break;
		default:
			throw SQLEngineExceptionFactory.invalidParseTreeException();
		}
		
		return null;
	}
	
	// / Visit an identifier node.
	// /
	// / @param aeNodeRef Node.
	// /
	// / @return Null.
	// /
	public Void visit(PTIdentifierNode aeNodeRef) throws ErrorException
	{
		// This match ignores case, so "TRUE" and "False" are also left without back-ticks.
		String identifierName = aeNodeRef.getIdentifier();
		// When the identifier is true or false, do not add back-ticks around it,
		// otherwise it would be generated as `true` or `false`.
		if (identifierName.equalsIgnoreCase("true")
			|| identifierName.equalsIgnoreCase("false"))
		{
			m_sb.append(identifierName);
		}
		else
		{
			m_sb.append(backTickQuoted(identifierName));
		}
		return null;
	}
	
	// / <summary>
	// / Visit a list node. The way this is processed can vary
	// / widely based on the type of list being visited. Primarily this
	// / section adds in the necessary parentheses required to close off the
	// / list... and handles the keywords of others e.g. "VALUES"
	// / </summary>
	// / <param name="aeNodeRef"> Node. </param>
	// / <returns> Null. </returns>
	public Void visit(PTListNode aeNodeRef) throws ErrorException
	{
		switch (aeNodeRef.getListType())
		{
		case TABLE_VALUE_LIST:
		{
			// These are the rows of VALUES. ex: VALUES (1, ?), (?, ?)
			m_sb.append("VALUES ");
			
			if (null != m_contexts)
			{
				// Each execution context produces all the rows once. Every copy reuses the same
				// child nodes, and the "?" nodes of its rows take, in order, the values just queued
				// for that context. Two contexts on "(?, 'x'), (?, ?)" give
				// "(a, 'x'), (b, c), (d, 'x'), (e, f)".
				Iterator iter = m_contexts.contextIterator();
				
				while (iter.hasNext())
				{
					ExecutionContext context = (ExecutionContext) iter.next();
					
					// Parameter values are rendered with a type cast when the server needs it.
					ArrayList parameters = new ArrayList();
					
					// The inputs are copied into a raw list before the call to
					// CoreUtils.getParameterValues.
					for (int i = 0; i < context.getInputs().size(); i++)
						parameters.add(context.getInputs().get(i));
					
					// The queue has to be filled before the children are visited, because the "?"
					// visits poll from it during visitChildren.
					m_paramValues
					.addAll(CoreUtils
							.getParameterValues(
									parameters,
									m_settings.m_platformVersionUtils
										.needsColumnTypeCastForInsert(m_settings.m_serverVersion)));
					
					visitChildren(aeNodeRef, ", ");
					
					// A separator goes only between the copies, so there is no trailing ", " after
					// the last row.
					if (iter.hasNext())
						m_sb.append(", ");
				}
			}
			else
			{
				visitChildren(aeNodeRef, ", ");
			}
			break;
		}
		case COALESCE_LIST:
		case PARAMETER_LIST:
			visitChildren(aeNodeRef, ", ");
			break;
		case SIMPLE_WHEN_CLAUSE_LIST:
		case SEARCHED_WHEN_CLAUSE_LIST:
			visitChildren(aeNodeRef, "");
			break;
		case COLUMN_NAME_LIST:
			m_sb.append('(');
			visitChildren(aeNodeRef, ", ");
			m_sb.append(')');
			break;
		case ROW_VALUE_LIST:
			// This is the row_value_constructor. ex: (1, 2, 3)
		case VALUE_LIST:
			m_sb.append("(");
			visitChildren(aeNodeRef, ", ");
			m_sb.append(")");
			break;
		
		default:
			throw SQLEngineExceptionFactory.invalidParseTreeException();
		}
		
		return null;
	}
	
	// / <summary>
	// / Visit a literal node and append the query fragment for the literal.
	// / </summary>
	// / <param name="aeNodeRef"> Node. </param>
	// / <returns> Null. </returns>
	public Void visit(PTLiteralNode aeNodeRef) throws ErrorException
	{
		switch (aeNodeRef.getLiteralType())
		{
		case SINT:
		{
			String value = aeNodeRef.getStringValue();
			
			// Non-negative signed integers get an explicit '+'. For example, "5" becomes "+5" and
			// "-5" is left as it is.
			if (!value.startsWith("-"))
			{
				m_sb.append('+');
			}
			
			m_sb.append(value);
			break;
		}
		case DATE:
		case TIME:
		case TIMESTAMP:
		{
			// Date, time and timestamp literals are emitted as quoted strings and carry no type
			// keyword.
			m_sb.append(asCharStr(aeNodeRef.getStringValue()));
			break;
		}
		case CHARSTR:
		{
			String value = aeNodeRef.getStringValue();
			
			// The cast length is the Java char count of the raw value, taken before escaping.
			// "abc" becomes CAST('abc' AS CHAR(3)), and a 300-character value becomes
			// VARCHAR(300). An empty string gives CHAR(0).
			if (m_settings.m_platformVersionUtils
				.needsColumnTypeCastForInsert(m_settings.m_serverVersion))
			{
				int length = value.length();
				m_sb.append("CAST(");
				m_sb.append(asCharStr(value));
				
				if (length <= CHAR_MAX_LENGTH)
				{
					m_sb.append(" AS CHAR(");
				}
				else
				{
					m_sb.append(" AS VARCHAR(");
				}
				m_sb.append(length + "))");
			}
			else
			{
				m_sb.append(asCharStr(value));
			}
			break;
		}
		case NULL:
		{
			m_sb.append("NULL");
			break;
		}
		default:
		{
			// Any other literal type is appended exactly as it came from the parser, with no
			// quoting or escaping.
			m_sb.append(aeNodeRef.getStringValue());
			break;
		}
		}
		
		return null;
	}
	
	// / <summary>
	// / Visit a Nonterminal node.
	// / </summary>
	// / <param name="aeNodeRef"> Node reference. </param>
	// / <returns> Null. </returns>
	public Void visit(PTNonterminalNode aeNodeRef) throws ErrorException
	{
		switch (aeNodeRef.getNonterminalType())
		{
		case COLUMN_REFERENCE:
			visitColumnReference(aeNodeRef);
			break;
		case INSERT_STATEMENT:
			visitInsert(
				aeNodeRef.getChild(PTPositionalType.TABLE_NAME),
				aeNodeRef.getChild(PTPositionalType.INSERT_LIST));
			break;
		case INSERT_LIST:
			// The column list and the query expression are always separated by one space, for
			// example "`t`(`a`, `b`) VALUES (...)".
			aeNodeRef.getChild(PTPositionalType.COLUMN_LIST).acceptVisitor(this);
			m_sb.append(' ');
			aeNodeRef.getChild(PTPositionalType.QUERY_EXPRESSION).acceptVisitor(this);
			break;
		case DERIVED_COLUMN:
		{
			aeNodeRef.getChild(PTPositionalType.VALUE_EXPRESSION).acceptVisitor(this);
			
			IPTNode asPhrase = aeNodeRef.getChild(PTPositionalType.AS);
			// The AS child is always looked up; an empty node means there is no alias.
			if (!asPhrase.isEmptyNode())
			{
				m_sb.append(" AS ");
				asPhrase.acceptVisitor(this);
			}
			break;
		}
		case TABLE_REFERENCE:
			visitTableReference(aeNodeRef);
			break;
		case TABLE_NAME:
			visitTableName(aeNodeRef);
			break;
		// ---------- COMPARISON OPERATORS ----------
		case EQUALS_OP:
		case NOT_EQUALS_OP:
		case GREATER_THAN_OP:
		case GREATER_THAN_OR_EQUALS_OP:
		case LESS_THAN_OP:
		case LESS_THAN_OR_EQUALS_OP:
		// ---------- LOGICAL SCALAR FUNCTIONS ----------
		case AND:
		case OR:
		// ---------- NUMERIC OPERATORS AND FUNCTIONS ----------
		case BINARY_PLUS_SIGN:
		case BINARY_MINUS_SIGN:
		case MULTIPLICATION_SIGN:
		case DIVISION_SIGN:
			visitBinaryNode(aeNodeRef, getBinaryOperator(aeNodeRef.getNonterminalType()));
			break;
		// ---------- STRING OPERATORS AND OPERATORS ----------
		case CONCAT_SIGN:
			// Impala has no concatenation operator, so a || b is written as CONCAT(a, b).
			append("CONCAT(");
			aeNodeRef.getChild(PTPositionalType.BINARY_LEFT).acceptVisitor(this);
			append(", ");
			aeNodeRef.getChild(PTPositionalType.BINARY_RIGHT).acceptVisitor(this);
			append(')');
			break;
		case UNARY_MINUS_SIGN:
			m_sb.append('-');
			aeNodeRef.getChild(PTPositionalType.SINGLE_CHILD).acceptVisitor(this);
			break;
		default:
			throw SQLEngineExceptionFactory.invalidParseTreeException();
		}
		return null;
	}
	
	// / <summary>
	// / A helper function to append a parentheses-less string.
	// / </summary>
	// / <param name="s"> The string to append. </param>
	// / <returns> The current builder. </returns>
	private StringBuilder append(String s)
	{
		return m_sb.append(s);
	}
	
	// / <summary>
	// / A helper function to append a character.
	// / </summary>
	// / <param name="c"> The character to append. </param>
	// / <returns> The current builder. </returns>
	private StringBuilder append(char c)
	{
		return m_sb.append(c);
	}
	
	// / <summary>
	// / Helper function to provide single quotes around a string.
	// / </summary>
	// / <param name="value"> The string to enclose. </param>
	// / <returns> The enclosed string. </returns>
	private String asCharStr(String value)
	{
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, a'b becomes 'a\'b'.
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
	
	// / <summary>
	// / Helper function to provide back ticks around a string.
	// / </summary>
	// / <param name="value"> The string to enclose. </param>
	// / <returns> The enclosed string. </returns>
	private String backTickQuoted(String value)
	{
		// An embedded back-tick is doubled, so a`b becomes `a``b`.
		return "`" + value.replace("`", "``") + "`";
	}
	
	// / <summary>
	// / Helper function to visit the children of a list and append the given delimiter.
	// / </summary>
	// / <param name="aeNodeRef"> This is the list. </param>
	// / <param name="delim"> The delimiter. </param>
	private void visitChildren(PTListNode aeNodeRef, String delim) throws ErrorException
	{
		int childCount = aeNodeRef.numChildren();
		for (int i = 0; i < childCount; i++)
		{
			if (0 != i)
				append(delim);
			
			aeNodeRef.getChild(i).acceptVisitor(this);
		}
	}
	
	// / <summary>
	// / Visits a binary node.
	// / </summary>
	// / <param name="aeNodeRef"> The node to visit. </param>
	// / <param name="operation"> The operation to perform </param>
	private void visitBinaryNode(PTNonterminalNode aeNodeRef, String operation)
		throws ErrorException
	{
		// Every binary operation is fully parenthesized, so nesting keeps the tree's grouping
		// regardless of operator precedence.
		append("( ");
		aeNodeRef.getChild(PTPositionalType.BINARY_LEFT).acceptVisitor(this);
		append(' ').append(operation).append(' ');
		aeNodeRef.getChild(PTPositionalType.BINARY_RIGHT).acceptVisitor(this);
		append(" )");
	}
	
	// / <summary>
	// / Visits a column reference node.
	// / </summary>
	// / <param name="aeNodeRef"> The node to visit. </param>
	private void visitColumnReference(PTNonterminalNode aeNodeRef) throws ErrorException
	{
		IPTNode catalogReference = aeNodeRef.getChild(PTPositionalType.CATALOG_IDENT);
		IPTNode schemaReference = aeNodeRef.getChild(PTPositionalType.SCHEMA_IDENT);
		IPTNode tableReference = aeNodeRef.getChild(PTPositionalType.TABLE_IDENT);
		IPTNode columnReference = aeNodeRef.getChild(PTPositionalType.COLUMN_NAME);
		
		// When a catalog is present, a dot is appended after each level even if that level is
		// empty. Catalog c with no schema gives "`c`..`t`.`col`".
		if (!catalogReference.isEmptyNode()) // There is a 'catalog'
		{
			catalogReference.acceptVisitor(this);
			append('.');
			if (!schemaReference.isEmptyNode()) // There is a 'schema'
								// (and a catalog)
				schemaReference.acceptVisitor(this);
			append('.');
			if (!tableReference.isEmptyNode()) // There is a 'table' (and a
							// catalog)
				tableReference.acceptVisitor(this);
			append('.');
		}
		else if (!schemaReference.isEmptyNode()) // There is a 'schema'
		{
			schemaReference.acceptVisitor(this);
			append('.');
			if (!tableReference.isEmptyNode()) // There is a 'table' (and a
							// schema)
				tableReference.acceptVisitor(this);
			append('.');
		}
		else if (!tableReference.isEmptyNode()) // There is a only 'table'
		{
			tableReference.acceptVisitor(this);
			append('.');
		}
		
		columnReference.acceptVisitor(this);
	}
	
	private void visitInsert(IPTNode tableName, IPTNode insertList) throws ErrorException
	{
		m_sb.append("INSERT INTO ");
		
		tableName.acceptVisitor(this);
		insertList.acceptVisitor(this);
	}
	
	// / <summary>
	// / Visits a table name node.
	// / </summary>
	// / <param name="aeNodeRef"> The node to visit. </param>
	private void visitTableName(PTNonterminalNode aeNodeRef) throws ErrorException
	{
		if (PTNonterminalType.TABLE_NAME != aeNodeRef.getNonterminalType())
		{
			throw SQLEngineExceptionFactory.invalidParseTreeException();
		}
		// The node must have exactly these three positional children; any extra or missing
		// position is rejected.
		if (!EnumSet.of(PTPositionalType.CATALOG_IDENT, PTPositionalType.SCHEMA_IDENT,
			PTPositionalType.TABLE_IDENT).equals(aeNodeRef.getAllPositionalTypes()))
		{
			throw SQLEngineExceptionFactory.invalidParseTreeException();
		}
		
		IPTNode catalogNode = aeNodeRef.getChild(PTPositionalType.CATALOG_IDENT);
		IPTNode schemaNode = aeNodeRef.getChild(PTPositionalType.SCHEMA_IDENT);
		IPTNode tableNode = aeNodeRef.getChild(PTPositionalType.TABLE_IDENT);
		
		// Catalog and schema may be empty, but the table must always be an identifier.
		if ((!catalogNode.isEmptyNode() && !(catalogNode instanceof PTIdentifierNode))
			|| (!schemaNode.isEmptyNode() && !(schemaNode instanceof PTIdentifierNode))
			|| !(tableNode instanceof PTIdentifierNode))
		{
			throw SQLEngineExceptionFactory.invalidParseTreeException();
		}
		
		String tableName = ((PTIdentifierNode) tableNode).getIdentifier();
		String catalog = AEUtils.getIdentifierString(catalogNode);
		String schema = AEUtils.getIdentifierString(schemaNode);
		
		// If a catalog is present, the schema is quoted even when it is empty or null.
		if (null != catalog && 0 != catalog.length())
		{
			append(backTickQuoted(catalog)).append(".");
			append(backTickQuoted(schema)).append(".");
		}
		else if (null != schema && 0 != schema.length())
		{
			append(backTickQuoted(schema)).append(".");
		}
		
		append(backTickQuoted(tableName));
		
	}
	
	private void visitTableReference(PTNonterminalNode aeNodeRef) throws ErrorException
	{
		// Visit the table name or subquery
		if (aeNodeRef.getAllPositionalTypes().contains(PTPositionalType.TABLE_NAME))
			aeNodeRef.getChild(PTPositionalType.TABLE_NAME).acceptVisitor(this);
		else
			aeNodeRef.getChild(PTPositionalType.SUBQUERY).acceptVisitor(this);
		
		// Visit the correlation correlationIdent if it exists
		IPTNode correlationIdent =
			aeNodeRef.getChild(PTPositionalType.CORRELATION_IDENT);
		if (!correlationIdent.isEmptyNode())
		{
			append(' ');
			correlationIdent.acceptVisitor(this);
			// The derived column list is visited only when a correlation name is present.
			aeNodeRef.getChild(PTPositionalType.DERIVED_COLUMN_LIST).acceptVisitor(this);
		}
	}
	
	// / <summary>
	// / Helper function to return the string operator representation of the given binary operator enum.
	// / </summary>
	// / <param name="currNontermType"> An enum representing the binary operator. </param>
	// / <returns> The string representation of 'currNontermType'. </returns>
	private static String getBinaryOperator(PTNonterminalType currNontermType)
	{
		// CONCAT_SIGN has no case: visit writes it as CONCAT(a, b).
		switch (currNontermType)
		{
		case GREATER_THAN_OP:
			return ">";
		case LESS_THAN_OP:
			return "<";
		case EQUALS_OP:
			return "=";
		case AND:
			return "AND";
		case OR:
			return "OR";
		case BINARY_PLUS_SIGN:
			return "+";
		case NOT_EQUALS_OP:
			return "!=";
		case GREATER_THAN_OR_EQUALS_OP:
			return ">=";
		case LESS_THAN_OR_EQUALS_OP:
			return "<=";
		case BINARY_MINUS_SIGN:
			return "-";
		case MULTIPLICATION_SIGN:
			return "*";
		case DIVISION_SIGN:
			return "/";
		default:
			throw new IllegalArgumentException(currNontermType + "");
		}
	}
	
}
