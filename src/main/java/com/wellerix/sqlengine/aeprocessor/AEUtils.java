package com.wellerix.sqlengine.aeprocessor;

import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.sqlengine.parser.parsetree.PTIdentifierNode;

/**
 * Static helpers of the AE processor.
 */
public final class AEUtils
{
    /**
     * @param in_node A PTIdentifierNode or an empty node.
     * @return The identifier text, or null for any other node.
     */
    public static String getIdentifierString(IPTNode in_node)
    {
        // Null or an empty node gives null, so an omitted catalog or schema reaches callers as
        // null.
        return (in_node instanceof PTIdentifierNode) ? ((PTIdentifierNode) in_node).getIdentifier() : null;
    }

    /**
     * @param in_sqlType A SQL type code.
     * @return True for TINYINT, SMALLINT, INTEGER, BIGINT, REAL, FLOAT, DOUBLE, DECIMAL and NUMERIC.
     */
    public static boolean isTypeNumeric(int in_sqlType)
    {
        // Which codes count as numeric is decided by TypeUtilities.
        return TypeUtilities.isNumberType(in_sqlType);
    }
}
