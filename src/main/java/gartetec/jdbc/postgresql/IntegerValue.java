/*
 * Reads an integer column from the wire as a length prefix, followed by the int body only when the
 * length is positive.
 */
package gartetec.jdbc.postgresql;

import java.sql.SQLException;

import gartetec.jdbc.postgresql.wp.WireInput;
import gartetec.jdbc.postgresqlbase.IntegerColumnValue;

public class IntegerValue extends IntegerColumnValue implements ValueGetter {

  private static String footprint = "$Revision: #3 $";

  public IntegerValue(PostgreSQLImplConnection connection) {
    super(connection.base, 170);
  }

  public void load(WireInput in) throws SQLException {
    int rawLen = in.readInt();
    // A zero length reads no body, keeps the previous value and does not mark the value null.
    if (rawLen > 0) {
      value = in.readInt();
    }
    isNull = rawLen < 0;
  }
}
