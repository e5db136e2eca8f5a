package gartetec.jdbc.postgresql;

import gartetec.jdbc.postgresqlbase.BaseConnection;

/**
 * The connection that owns values.
 */
public class PostgreSQLImplConnection {

  public final BaseConnection base;
  int bufferSize;
  /** The server's major version: 8 for 8.4, 15 for 15.2. */
  int serverVersion;

  public PostgreSQLImplConnection(int serverVersion, int bufferSize) {
    this.serverVersion = serverVersion;
    this.bufferSize = bufferSize;
    base = new BaseConnection(this, bufferSize);
  }
}
