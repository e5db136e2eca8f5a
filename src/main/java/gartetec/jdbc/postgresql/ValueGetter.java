package gartetec.jdbc.postgresql;

import java.sql.SQLException;

import gartetec.jdbc.postgresql.wp.WireInput;

/**
 * A value that reads its column of a DataRow: an Int32 length, -1 for NULL, then the bytes.
 */
public interface ValueGetter {

  void load(WireInput in) throws SQLException;
}
