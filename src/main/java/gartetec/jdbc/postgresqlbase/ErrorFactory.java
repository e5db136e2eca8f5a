/*
 * Builds SQLExceptions in two ways. A code gets its fixed message from the table, with SQLState
 * HY000 unless another state is given. A caught exception is returned as is when it is already an
 * SQLException, and otherwise wrapped with its message.
 */
package gartetec.jdbc.postgresqlbase;

import java.sql.SQLException;
import java.util.Map;

/**
 * Makes one connection's SQLExceptions. The vendor code of each is its message's code.
 */
public class ErrorFactory {

  private static final Map<Integer, String> MESSAGES = Map.of(
      6021, "Unsupported data conversion.",
      6024, "Value can not be converted to requested type.",
      6104, "Value out of range.");

  public SQLException create(int code) {
    return create(code, "HY000");
  }

  public SQLException create(int code, String sqlState) {
    // A code absent from the table gets a null message.
    return new SQLException(MESSAGES.get(code), sqlState, code);
  }

  public SQLException create(Exception ex) {
    if (ex instanceof SQLException) {
      return (SQLException)ex;
    }
    return new SQLException(ex.getMessage(), ex);
  }
}
