package com.wellerix.hivecommon.api;

/**
 * The fetch buffer a result set is reading and its position in it.
 */
public class CurrentBufferContext
{
    /** The buffer being read. */
    @SuppressWarnings("rawtypes")
    public RowsetBuffer m_currentBuffer;

    /** The index of the current row in the buffer, from 0. */
    public int m_currentRowInBuffer = 0;

    /** The SQL type of each result column; null for row-count results. */
    public short[] m_columnTypes;
}
