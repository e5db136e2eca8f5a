/*
 * Answers getInt, getLong, getString and getObject from the int field; NULL reads as 0 from the
 * numeric getters and as null from the others, and every other getter keeps BaseValue's 6021
 * failure.
 */
package gartetec.jdbc.postgresqlbase;

import java.sql.SQLException;

/**
 * An int column value.
 */
public class IntegerColumnValue extends BaseValue {

  protected int value;

  public IntegerColumnValue(BaseConnection connection, int type) {
    this.connection = connection;
    this.type = type;
  }

  @Override
  public int getInt(ErrorFactory errors) throws SQLException {
    return isNull ? 0 : value;
  }

  @Override
  public long getLong(ErrorFactory errors) throws SQLException {
    return isNull ? 0 : value;
  }

  @Override
  public String getString(int maxLength, ErrorFactory errors) throws SQLException {
    return isNull ? null : Integer.toString(value);
  }

  @Override
  public Object getObject() throws SQLException {
    return isNull ? null : Integer.valueOf(value);
  }
}
