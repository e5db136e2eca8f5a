/*
 * Holds a numeric column as text bytes and derives every other type from them. getString maps each
 * byte to one char. The integer, decimal, boolean and floating getters all go through getInt,
 * which parses the bytes by hand; getShort and getByte add range checks.
 */
package gartetec.jdbc.postgresql;

import java.math.BigDecimal;
import java.sql.SQLException;

import gartetec.jdbc.postgresqlbase.BaseValue;
import gartetec.jdbc.postgresqlbase.ErrorFactory;

public class NumericTextValue extends NumericValue {

  private static String footprint = "$Revision: #4 $";

  public NumericTextValue(PostgreSQLImplConnection connection, int length) {
    super(connection.base, 154, length);
  }

  /**
   * The new array has the source array's size, and only the first length bytes are copied,
   * together with length and null state.
   */
  public NumericTextValue(NumericTextValue that) {
    super(that.connection, 154, that.bytes.length);
    length = that.length;
    if (length > 0) {
      System.arraycopy(that.bytes, 0, bytes, 0, that.length);
    }
    isNull = that.isNull;
  }

  @Override
  public BaseValue copy() throws SQLException {
    return new NumericTextValue(this);
  }

  @Override
  public String getString(int maxLen, ErrorFactory errors) throws SQLException {
    if (isNull) {
      return null;
    }
    char[] buffer = new char[length];
    // Each byte becomes one char with the same code.
    for (int i = 0; i < length; i++) {
      buffer[i] = (char)bytes[i];
    }
    String val = new String(buffer);

    // The mask turns -1 into Integer.MAX_VALUE, meaning no truncation; for example, maxLen 2 on
    // "123" gives "12".
    int lim = maxLen & Integer.MAX_VALUE;
    if (lim != Integer.MAX_VALUE && lim < val.length()) {
      val = val.substring(0, lim);
    }
    return val;
  }

  @Override
  public int getInt(ErrorFactory errors) throws SQLException {
    int value = 0;
    int i = 0;
    boolean negative = false;
    if (isNull) {
      return 0;
    }
    // A leading '-' sets the sign and skips that byte; every following byte is taken as a decimal
    // digit.
    if ('-' == bytes[0]) {
      negative = true;
      i++;
    }
    // Digits are accumulated as a negative number so the minimum int parses without overflow.
    while (i < length) {
      // For example, "-123" builds -1, -12, -123 and is returned as it is, while "45" builds -4,
      // -45 and is negated to 45.
      value = value * 10 - (bytes[i++] - '0');
    }
    return negative ? value : -value;
  }

  @Override
  public final long getLong(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return 0;
    }
    return getInt(errors);
  }

  @Override
  public final short getShort(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return 0;
    }
    int value = getInt(errors);
    // For example, 40000 is outside the short range and raises error 6104 with SQLState 22007.
    if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
      throw errors.create(6104, "22007");
    }
    return (short)value;
  }

  @Override
  public final BigDecimal getBigDecimal(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return null;
    }
    return new BigDecimal(getInt(errors));
  }

  @Override
  public final boolean getBoolean(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return false;
    }
    // Any non-zero value is true.
    return 0 != getInt(errors);
  }

  @Override
  public final byte getByte(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return 0;
    }
    int value = getInt(errors);
    // For example, 200 is outside -128..127 and raises the same error as getShort.
    if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
      throw errors.create(6104, "22007");
    }
    return (byte)value;
  }

  @Override
  public double getDouble(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return 0.0;
    }
    return getInt(errors);
  }

  @Override
  public float getFloat(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return 0;
    }
    return getInt(errors);
  }
}
