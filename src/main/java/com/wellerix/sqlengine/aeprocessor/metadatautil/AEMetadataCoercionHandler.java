package com.wellerix.sqlengine.aeprocessor.metadatautil;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo;
import com.wellerix.sqlengine.exceptions.SQLEngineException;
import com.wellerix.sqlengine.utilities.SQLEngineMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The default type coercion rules, which subclasses may override per operation and type pair.
 * <p>
 * An unknown (NULL or unset parameter) side takes the other side's type. Numbers coerce to the
 * wider number; dividing two integer types gives DOUBLE. Character types coerce to a character
 * type wide enough for both (a sum of lengths for concatenation). Dates and times coerce to
 * TIMESTAMP. A character side of a comparison or IN takes the other side's type; of a UNION it
 * makes the result a character type. PLUS and MINUS of a date or time and a number give the date
 * or time. Other pairs are incompatible.
 */
public class AEMetadataCoercionHandler implements ICoercionHandler
{
    /**
     * The operations whose coercion can be overridden.
     */
    public enum CoercionOperation
    {
        /**
         * Order matters. defaultType treats every constant from PLUS onward as arithmetic, so a
         * new non-arithmetic operation must be placed before PLUS.
         */
        COMPARISON, IN, UNION, PLUS, MINUS, MULTIPLICATION, DIVISION
    }

    /**
     * Numeric types from the narrowest to the widest.
     */
    private static final List<Integer> s_numericRank = Arrays.asList(
        Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
        Types.NUMERIC, Types.DECIMAL, Types.REAL, Types.FLOAT, Types.DOUBLE);

    /**
     * Keys have the form operation:left code:right code, such as "MINUS:91:4" for DATE minus
     * INTEGER.
     */
    private final Map<String, Integer> m_overrides = new HashMap<String, Integer>();

    private final AECoercionProperties m_properties = new AECoercionProperties.Builder().build();

    /**
     * Makes the pair (left type, right type) coerce to the target type for the operation. The
     * reverse pair is not affected.
     */
    protected void overrideCoercionType(CoercionOperation in_op, int in_leftType, int in_rightType, int in_targetType)
    {
        // A later call for the same key replaces the earlier target.
        m_overrides.put(in_op + ":" + in_leftType + ":" + in_rightType, in_targetType);
    }

    @Override
    public IColumn coerceComparisonColumns(IColumnInfo in_left, IColumnInfo in_right) throws ErrorException
    {
        return coerceColumns(CoercionOperation.COMPARISON, in_left, in_right);
    }

    @Override
    public IColumn coerceUnionColumns(IColumnInfo in_left, IColumnInfo in_right) throws ErrorException
    {
        return coerceColumns(CoercionOperation.UNION, in_left, in_right);
    }

    /**
     * @return A character column as long as both operands together.
     */
    @Deprecated
    @Override
    public IColumn coerceConcatColumns(IColumnInfo in_left, IColumnInfo in_right) throws ErrorException
    {
        // The lengths are added, and charColumn picks the kind. Example: CHAR(200) and CHAR(100)
        // give 300, which passes 255 and yields VARCHAR(300).
        return charColumn(0, in_left, in_right, in_left.getColumnLength() + in_right.getColumnLength());
    }

    @Override
    public IColumn coerceColumns(CoercionOperation in_op, IColumnInfo in_left, IColumnInfo in_right)
        throws ErrorException
    {
        // An override matches exact type codes only. It wins over the default rules and also
        // bypasses the incompatible-types error.
        Integer target = m_overrides.get(in_op + ":" + in_left.getType() + ":" + in_right.getType());
        int type = (null != target) ? target : defaultType(in_op, in_left.getType(), in_right.getType());
        if (TypeUtilities.isCharacterType(type))
        {
            // PLUS of characters is concatenation, so the lengths add. Other operations take the
            // longer side. Example: VARCHAR(10) and VARCHAR(30) give 40 for PLUS and 30 for a
            // comparison.
            long length = (CoercionOperation.PLUS == in_op) ?
                in_left.getColumnLength() + in_right.getColumnLength() :
                Math.max(in_left.getColumnLength(), in_right.getColumnLength());
            // An overridden character type is kept as given. For a default, charColumn chooses
            // between fixed, varying and long.
            return charColumn((null != target) ? type : 0, in_left, in_right, length);
        }
        // Scale is the larger scale and integer digits are the larger integer digits. Example:
        // DECIMAL(10,2) with DECIMAL(8,4) gives scale 4, 8 digits, precision 12. Precision is
        // capped at 38, so DECIMAL(38,0) with DECIMAL(38,10) gives (38,10), leaving 28 integer
        // digits.
        if (Types.DECIMAL == type || Types.NUMERIC == type)
        {
            ColumnMetadata column = MetadataUtilities.createColumn(type);
            int scale = Math.max(in_left.getScale(), in_right.getScale());
            int digits = Math.max(in_left.getPrecision() - in_left.getScale(), in_right.getPrecision() - in_right.getScale());
            column.getTypeMetadata().setScale((short) scale);
            column.getTypeMetadata().setPrecision((short) Math.min(38, digits + scale));
            return column;
        }
        // When the target is the left type, the left operand's length, precision and scale are
        // reused. Left wins when both sides match.
        if (type == in_left.getType())
        {
            return MetadataUtilities.createColumnMetadata(in_left);
        }
        // A target matching neither side, such as DOUBLE from integer division, gets the type's
        // default attributes.
        return (type == in_right.getType()) ?
            MetadataUtilities.createColumnMetadata(in_right) : MetadataUtilities.createColumn(type);
    }

    private int defaultType(CoercionOperation in_op, int in_left, int in_right) throws ErrorException
    {
        // Type 0 is the unknown type. The other side's type is taken, and two unknowns give 0.
        if (0 == in_left || 0 == in_right)
        {
            return (0 == in_left) ? in_right : in_left;
        }
        boolean leftChar = TypeUtilities.isCharacterType(in_left);
        boolean rightChar = TypeUtilities.isCharacterType(in_right);
        int leftRank = s_numericRank.indexOf(in_left);
        int rightRank = s_numericRank.indexOf(in_right);
        // This depends on the enum order of CoercionOperation.
        boolean arithmetic = in_op.ordinal() >= CoercionOperation.PLUS.ordinal();
        if (0 <= leftRank && 0 <= rightRank)
        {
            int wider = Math.max(leftRank, rightRank);
            // This is true when the wider side is BIT through BIGINT. Example: INTEGER / SMALLINT
            // gives DOUBLE, while DECIMAL / INTEGER gives DECIMAL.
            boolean integer = s_numericRank.indexOf(Types.BIGINT) >= wider;
            return (CoercionOperation.DIVISION == in_op && integer) ? Types.DOUBLE : s_numericRank.get(wider);
        }
        // A pair of the same non-numeric type keeps that type for every operation, arithmetic
        // included.
        if (in_left == in_right)
        {
            return in_left;
        }
        // Two different character types give VARCHAR only as a marker, and charColumn later
        // chooses the real kind. MINUS, MULTIPLICATION and DIVISION of characters fall through to
        // the error.
        if (leftChar && rightChar && (!arithmetic || CoercionOperation.PLUS == in_op))
        {
            return Types.VARCHAR;
        }
        // Mixed date and time types unite at TIMESTAMP, except under arithmetic.
        if (!arithmetic && MetadataUtilities.isDateTime(in_left) && MetadataUtilities.isDateTime(in_right))
        {
            return Types.TIMESTAMP;
        }
        // A comparison or IN takes the non-character side's type. A UNION becomes character.
        if (!arithmetic && (leftChar || rightChar))
        {
            return (CoercionOperation.UNION == in_op) ? Types.VARCHAR : (leftChar ? in_right : in_left);
        }
        boolean minusOrPlus = CoercionOperation.PLUS == in_op || CoercionOperation.MINUS == in_op;
        // A date or time plus or minus any numeric type keeps the date or time type.
        if (minusOrPlus && MetadataUtilities.isDateTime(in_left) && 0 <= rightRank)
        {
            return in_left;
        }
        // Number plus date is accepted only for PLUS, so the order of the operands matters.
        if (CoercionOperation.PLUS == in_op && 0 <= leftRank && MetadataUtilities.isDateTime(in_right))
        {
            return in_right;
        }
        // This covers every other pair, for example DATE * INTEGER or a binary type against a
        // number.
        throw new SQLEngineException(SQLEngineMessageKey.INCOMPATIBLE_TYPES.name(), in_op.name());
    }

    /**
     * A character column of the given type, or (type 0) of the narrowest kind for the operands
     * and length: wide if either is, long if either is or the length passes the VARCHAR limit,
     * fixed if both are.
     */
    private IColumn charColumn(int in_type, IColumnInfo in_left, IColumnInfo in_right, long in_length)
    {
        int type = in_type;
        if (0 == type)
        {
            // The cast to int makes the boxes Integer. A list of boxed shorts would never equal
            // the Integer codes searched for below.
            List<Integer> types = Arrays.asList((int) in_left.getType(), (int) in_right.getType());
            boolean wide = types.contains(SqlTypes.SQL_WCHAR.getSqlType()) ||
                types.contains(SqlTypes.SQL_WVARCHAR.getSqlType()) ||
                types.contains(SqlTypes.SQL_WLONGVARCHAR.getSqlType());
            boolean fixed =
                (Types.CHAR == in_left.getType() || SqlTypes.SQL_WCHAR.getSqlType() == in_left.getType()) &&
                (Types.CHAR == in_right.getType() || SqlTypes.SQL_WCHAR.getSqlType() == in_right.getType());
            // The result is long if either operand is long, or if the length passes the VARCHAR
            // limit, which is 65535 for both plain and wide types.
            if (types.contains(Types.LONGVARCHAR) || types.contains(SqlTypes.SQL_WLONGVARCHAR.getSqlType()) ||
                in_length > (wide ? m_properties.getMaxWvarcharLength() : m_properties.getMaxVarcharlength()))
            {
                type = wide ? SqlTypes.SQL_WLONGVARCHAR.getSqlType() : Types.LONGVARCHAR;
            }
            else if (fixed && in_length <= (wide ? m_properties.getMaxWcharlength() : m_properties.getMaxCharLength()))
            {
                // The result is fixed only when both operands are fixed and the length fits in
                // 255. CHAR(200) UNION CHAR(100) stays CHAR(200).
                type = wide ? SqlTypes.SQL_WCHAR.getSqlType() : Types.CHAR;
            }
            else
            {
                type = wide ? SqlTypes.SQL_WVARCHAR.getSqlType() : Types.VARCHAR;
            }
        }
        // The length is clamped to 0 through 2^32 − 1 by setLength.
        return MetadataUtilities.createStringColumn(type, in_length);
    }
}
