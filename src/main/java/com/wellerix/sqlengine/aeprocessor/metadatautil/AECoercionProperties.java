package com.wellerix.sqlengine.aeprocessor.metadatautil;

/**
 * String size limits used to choose between the fixed, varying and long character types.
 */
public final class AECoercionProperties
{
    /**
     * The longest CHAR (and wide CHAR), as on the server.
     */
    private static final int MAX_CHAR_LENGTH = 255;

    /**
     * The longest VARCHAR (and wide VARCHAR), as on the server.
     */
    private static final int MAX_VARCHAR_LENGTH = 65535;

    /**
     * Every instance carries the same limits, because the builder has no setters. Wide types reuse
     * the plain limits: 255 for CHAR and wide CHAR, 65535 for VARCHAR and wide VARCHAR.
     */
    private AECoercionProperties()
    {
    }

    /**
     * Builds the properties with the default limits.
     */
    public static class Builder
    {
        /**
         * @return The properties.
         */
        public AECoercionProperties build()
        {
            return new AECoercionProperties();
        }
    }

    /**
     * @return The longest CHAR.
     */
    public int getMaxCharLength()
    {
        return MAX_CHAR_LENGTH;
    }

    /**
     * @return The longest VARCHAR.
     */
    public int getMaxVarcharlength()
    {
        return MAX_VARCHAR_LENGTH;
    }

    /**
     * @return The longest wide CHAR.
     */
    public int getMaxWcharlength()
    {
        return MAX_CHAR_LENGTH;
    }

    /**
     * @return The longest wide VARCHAR.
     */
    public int getMaxWvarcharLength()
    {
        return MAX_VARCHAR_LENGTH;
    }
}
