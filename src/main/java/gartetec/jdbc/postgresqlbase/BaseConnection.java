/*
 * Bundles what the values of one connection share: the owning object, the spool threshold given at
 * construction, and a single ErrorFactory and UTF-8 ValueConverter handed to every caller.
 */
package gartetec.jdbc.postgresqlbase;

import gartetec.postgresqlutil.ValueConverter;

/**
 * What values share of their connection.
 */
public class BaseConnection {

  public final Object owner;
  private final int spoolThreshold;
  private final ErrorFactory errors = new ErrorFactory();
  // PostgreSQL's client encoding.
  private final ValueConverter converter = new ValueConverter("UTF-8");

  public BaseConnection(Object owner, int spoolThreshold) {
    this.owner = owner;
    this.spoolThreshold = spoolThreshold;
  }

  public ErrorFactory errorFactory() {
    return errors;
  }

  public int spoolThreshold() {
    return spoolThreshold;
  }

  public ValueConverter valueConverter() {
    return converter;
  }
}
