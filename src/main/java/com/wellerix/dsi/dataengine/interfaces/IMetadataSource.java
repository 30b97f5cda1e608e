package com.wellerix.dsi.dataengine.interfaces;

import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A forward-only source of catalog rows whose columns are selected by tag.
 */
public interface IMetadataSource
{
    /**
     * Releases the source; never throws.
     */
    void close();

    /**
     * Resets the fetch state.
     *
     * @throws ErrorException If the cursor could not be closed.
     */
    void closeCursor() throws ErrorException;

    /**
     * Writes one column of the current row into a wrapper.
     *
     * @param in_tag       The column to write.
     * @param in_offset    First character or byte to write.
     * @param in_maxSize   Most characters or bytes to write; negative means all.
     * @param out_data     The wrapper receiving the value.
     * @return True if data remains after in_offset + in_maxSize.
     * @throws ErrorException If the tag is not served or the value cannot be read.
     */
    boolean getMetadata(MetadataSourceColumnTag in_tag, long in_offset, long in_maxSize,
        DataWrapper out_data) throws ErrorException;

    /**
     * @return Whether a row follows the current one.
     * @throws ErrorException If this cannot be determined.
     */
    boolean hasMoreRows() throws ErrorException;

    /**
     * Advances to the next row.
     *
     * @return False at the end of the rows.
     * @throws ErrorException If the next row cannot be fetched.
     */
    boolean moveToNextRow() throws ErrorException;
}
