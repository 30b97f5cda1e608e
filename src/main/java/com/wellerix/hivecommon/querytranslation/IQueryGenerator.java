/*
 * Declares a single operation that turns a parse-tree node, together with connection settings and
 * execution contexts, into query text, or fails with ErrorException.
 */
package com.wellerix.hivecommon.querytranslation;

import com.wellerix.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.support.exceptions.ErrorException;

public interface IQueryGenerator
{

  public String generate(
      IPTNode node,
      HiveJDBCSettings settings,
      ExecutionContexts execContexts)
          throws ErrorException;
}
