package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataColumnInfo;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo;
import com.wellerix.sqlengine.parser.type.PTLiteralType;
import com.wellerix.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;

/**
 * A literal: its kind and its raw text (no quotes, no escape braces). A DATATYPE literal holds the
 * target type of CAST or CONVERT as written, with its length or precision, e.g. DECIMAL(10,2).
 */
public class AELiteral extends AEValueExpr
{
    private final PTLiteralType m_literalType;

    private final String m_stringValue;

    /**
     * @param in_literalType The kind of literal.
     * @param in_stringValue The raw text.
     */
    public AELiteral(PTLiteralType in_literalType, String in_stringValue)
    {
        m_literalType = in_literalType;
        m_stringValue = in_stringValue;
        // The type is derived once from the text, so it reflects the literal as written.
        setResultColumn(createColumn());
    }

    /**
     * @return The kind of literal.
     */
    public PTLiteralType getLiteralType()
    {
        return m_literalType;
    }

    /**
     * @return The raw text.
     */
    public String getStringValue()
    {
        return m_stringValue;
    }

    @Override
    public IColumnInfo getColumnInfo()
    {
        // A type name's length or precision, as in VARCHAR(10), is not part of the name.
        int paren = m_stringValue.indexOf('(');
        // Only a DATATYPE literal is cut, so DECIMAL(10,2) reports DECIMAL. A parenthesis at index
        // 0, or none (-1), leaves the text whole.
        return new MetadataColumnInfo(getColumn(), IColumnInfo.ColumnType.LITERAL,
            (PTLiteralType.DATATYPE == m_literalType && 0 < paren) ? m_stringValue.substring(0, paren) : m_stringValue);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    private ColumnMetadata createColumn()
    {
        switch (m_literalType)
        {
            case USINT:
            case SINT:
            {
                // bitLength excludes the sign. 2147483647 and -2147483648 give 31 bits, so
                // INTEGER. 2147483648 gives 32 bits, so BIGINT. 9223372036854775808 gives 64 bits,
                // so DECIMAL. Non-integer text throws NumberFormatException.
                int bits = new BigInteger(m_stringValue).bitLength();
                return MetadataUtilities.createColumn(
                    (bits < 32) ? Types.INTEGER : (bits < 64) ? Types.BIGINT : Types.DECIMAL);
            }
            case DECIMAL:
            {
                BigDecimal value = new BigDecimal(m_stringValue);
                ColumnMetadata column = MetadataUtilities.createColumn(Types.DECIMAL);
                // A negative scale, as from exponent text, is clamped to 0.
                column.getTypeMetadata().setScale((short) Math.max(0, value.scale()));
                // Precision is at least the scale. For 0.05, BigDecimal gives precision 1 and
                // scale 2, so the column is DECIMAL(2,2). For 12.34 it is DECIMAL(4,2).
                column.getTypeMetadata().setPrecision((short) Math.max(value.precision(), value.scale()));
                return column;
            }
            case APPROXNUM:
                return MetadataUtilities.createColumn(Types.DOUBLE);
            case DATE:
                return MetadataUtilities.createColumn(Types.DATE);
            case TIME:
                return MetadataUtilities.createColumn(Types.TIME);
            case TIMESTAMP:
                return MetadataUtilities.createColumn(Types.TIMESTAMP);
            case NULL:
                // Type 0 is the unknown type, the same one AENull uses and AEParameter.infer
                // ignores.
                return MetadataUtilities.createColumn(0);
            default:
                // Character literals and every other kind, including DATATYPE, get VARCHAR sized
                // to the raw text. For example, 'abc' gives VARCHAR(3).
                return MetadataUtilities.createStringColumn(Types.VARCHAR, m_stringValue.length());
        }
    }
}
