package com.wellerix.sqlengine.aeprocessor.aetree;

/**
 * One ORDER BY key: a projection list position and a direction.
 */
public class AESortSpec
{
    /**
     * A position in the projection list, not a column of the source table. It is not range-checked
     * here.
     */
    private final int m_columnNumber;

    /**
     * False means DESC.
     */
    private final boolean m_isAscending;

    /**
     * @param in_columnNumber 0-based index into the sorted project's projection list.
     * @param in_isAscending True for ASC.
     */
    public AESortSpec(int in_columnNumber, boolean in_isAscending)
    {
        m_columnNumber = in_columnNumber;
        m_isAscending = in_isAscending;
    }

    /**
     * @return 0-based index into the sorted project's projection list.
     */
    public int getColumnNumber()
    {
        return m_columnNumber;
    }

    /**
     * @return True for ASC, false for DESC.
     */
    public boolean isAscending()
    {
        return m_isAscending;
    }
}
