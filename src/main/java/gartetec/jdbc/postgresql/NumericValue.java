/*
 * Keeps a numeric column as its raw text bytes: load reads the Int32 length, treats a negative one
 * as NULL, and otherwise reads that many bytes into bytes, recording the count in length.
 */
package gartetec.jdbc.postgresql;

import java.sql.SQLException;

import gartetec.jdbc.postgresql.wp.WireInput;
import gartetec.jdbc.postgresqlbase.BaseConnection;
import gartetec.jdbc.postgresqlbase.BaseValue;

/**
 * A numeric value read as its text bytes.
 */
public class NumericValue extends BaseValue implements ValueGetter {

  protected byte[] bytes;
  protected int length;

  public NumericValue(BaseConnection connection, int type, int length) {
    this.connection = connection;
    this.type = type;
    bytes = new byte[length];
  }

  public void load(WireInput in) throws SQLException {
    int rawLen = in.readInt();
    isNull = rawLen < 0;
    if (!isNull) {
      // A shorter value reuses the array, leaving stale bytes past length.
      if (rawLen > bytes.length) {
        bytes = new byte[rawLen];
      }
      in.readFully(bytes, 0, rawLen);
      length = rawLen;
    }
  }
}
