package com.wellerix.sqlengine.aeprocessor.metadatautil;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.dsi.exceptions.NumericOverflowException;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo;
import com.wellerix.sqlengine.dsiext.dataengine.utils.ScalarFunctionArgType;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * Static helpers that build type and column metadata.
 */
public final class MetadataUtilities
{
    /** The largest column length (2^32 - 1). */
    private static final long MAX_LENGTH = 4294967295L;

    /**
     * @return Type metadata with the type, precision and scale of the info.
     */
    public static TypeMetadata createTypeMetadata(IColumnInfo in_info) throws ErrorException
    {
        // Only type, precision and scale are taken. Length is set separately by
        // createColumnMetadata.
        TypeMetadata type = TypeMetadata.createTypeMetadata(in_info.getType());
        type.setPrecision(in_info.getPrecision());
        type.setScale(in_info.getScale());
        return type;
    }

    /**
     * @return Column metadata with the type and length of the info.
     */
    public static ColumnMetadata createColumnMetadata(IColumnInfo in_info) throws ErrorException
    {
        ColumnMetadata column = new ColumnMetadata(createTypeMetadata(in_info));
        setLength(column, in_info.getColumnLength());
        return column;
    }

    /**
     * @param in_sqlType A type code the type metadata knows (0 is the NULL/unknown type).
     * @return A new unnamed column of that type with its default attributes.
     */
    public static ColumnMetadata createColumn(int in_sqlType)
    {
        try
        {
            return new ColumnMetadata(TypeMetadata.createTypeMetadata(in_sqlType));
        }
        catch (ErrorException e)
        {
            // Only built-in type codes are passed.
            throw new AssertionError(e);
        }
    }

    /**
     * @return A new unnamed character column of that type and length.
     */
    public static ColumnMetadata createStringColumn(int in_sqlType, long in_length)
    {
        ColumnMetadata column = createColumn(in_sqlType);
        setLength(column, in_length);
        return column;
    }

    /**
     * @param in_name The copy's name and label: "" for a value derived from the column.
     * @return A copy of the column so named.
     */
    public static ColumnMetadata copyColumn(IColumn in_column, String in_name)
    {
        // The copy's name and label are both replaced. With "", the derived value is not labelled
        // after its source column.
        ColumnMetadata column = ColumnMetadata.copyOf(in_column);
        column.setName(in_name);
        column.setLabel(in_name);
        return column;
    }

    /**
     * Whether a value of a type may be passed where a function expects an argument category.
     * Strings convert to every category; an unknown (unset parameter) type always passes.
     */
    public static boolean isConversionLegal(int in_sqlType, ScalarFunctionArgType in_expected)
    {
        // The unknown type and character types pass before the switch, so they are legal for every
        // category.
        if (0 == in_sqlType || TypeUtilities.isCharacterType(in_sqlType))
        {
            return true;
        }
        // BIT and BOOLEAN count as numeric here, so they are legal for INTEGER, NUMERIC and
        // STRING.
        boolean isNumeric = TypeUtilities.isNumberType(in_sqlType) || Types.BIT == in_sqlType || Types.BOOLEAN == in_sqlType;
        switch (in_expected)
        {
            case STRING:
                return isNumeric || isDateTime(in_sqlType);
            case INTEGER:
            case NUMERIC:
                return isNumeric;
            case DATE:
                // A TIMESTAMP can be passed where a DATE is expected. TIME below accepts it
                // likewise.
                return Types.DATE == in_sqlType || Types.TIMESTAMP == in_sqlType;
            case TIME:
                return Types.TIME == in_sqlType || Types.TIMESTAMP == in_sqlType;
            case TIMESTAMP:
                return isDateTime(in_sqlType);
            default:
                // Categories not listed accept every type.
                return true;
        }
    }

    /**
     * @return True for DATE, TIME and TIMESTAMP.
     */
    static boolean isDateTime(int in_sqlType)
    {
        return Types.DATE == in_sqlType || Types.TIME == in_sqlType || Types.TIMESTAMP == in_sqlType;
    }

    private static void setLength(ColumnMetadata in_column, long in_length)
    {
        try
        {
            // A sum of lengths (concatenation) may pass the largest column length.
            in_column.setColumnLength(Math.min(MAX_LENGTH, Math.max(0, in_length)));
        }
        catch (NumericOverflowException e)
        {
            // The length was already clamped to 0 through 2^32 − 1, so an overflow here is treated
            // as a program error.
            throw new AssertionError(e);
        }
    }
}
