package com.wellerix.hivecommon.api;

/**
 * Buffer holding a fetched rowset together with its fetch state.
 * 
 *
 * @param <ApiBufferT> type of buffer
 */
public class RowsetBuffer<ApiBufferT>
{
    //the buffered rowset.
    public ApiBufferT m_buffer = null;

    //number of rows in the buffer.
    public int m_numRows;

    //whether server has more rows to fetch
    public boolean m_serverHasMoreRows = false;
    
    //if any error is encountered
    public boolean m_hasError = false;
    
    //if the rowset is consumed
    public boolean m_isConsumed = true;
}
