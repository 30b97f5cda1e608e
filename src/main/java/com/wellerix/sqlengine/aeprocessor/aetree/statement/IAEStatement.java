package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;

/**
 * A top-level statement; the root of its tree.
 */
public interface IAEStatement extends IAENode
{
}
