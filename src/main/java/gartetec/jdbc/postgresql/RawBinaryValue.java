/*
 * Reads a binary column from the wire into the inherited ByteStore byte for byte, without the hex
 * or escape decoding that BinaryValue applies. load refills the store, copyFrom copies another
 * value's byte stream into it, and getObject returns the string form.
 */
package gartetec.jdbc.postgresql;

import java.sql.SQLException;

import gartetec.jdbc.postgresql.wp.WireInput;
import gartetec.jdbc.postgresqlbase.BaseValue;
import gartetec.jdbc.postgresqlbase.LargeObjectValue;
import gartetec.postgresqlutil.ByteStore;
import gartetec.postgresqlutil.ValueException;

public class RawBinaryValue extends LargeObjectValue implements ValueGetter {

  /**
   * Field initializers run after super(...), so connection is already set when owner is read.
   */
  int bufferSize = ((PostgreSQLImplConnection)connection.owner).bufferSize;

  public RawBinaryValue(PostgreSQLImplConnection connection) {
    super(connection.base, 172);
  }

  public void load(WireInput in) throws SQLException {
    // A pending value's unlocked store is dropped so that a fresh one is built below.
    if (pending) {
      if (store != null && !store.locked) {
        store = null;
      }
    }
    pending = false;

    int rawLen = in.readInt();
    if (rawLen >= 0) {
      try {
        if (store == null) {
          store = new ByteStore(bufferSize);
        } else {
          store.prepare(2);
        }
        // Exactly rawLen bytes are written from position 0. isNull is set only after this block,
        // so a negative length writes nothing and then marks the value null.
        store.write(0, in.readStream(rawLen));
      } catch (Exception ex) {
        throw connection.errorFactory().create(ex);
      }
    }

    isNull = rawLen < 0;
  }

  @Override
  public void copyFrom(BaseValue base) throws SQLException {
    super.copyFrom(base);
    // Only a source with type code 166, a BinaryValue, is copied. Its stream replaces the truncated
    // store.
    if (!isNull && base.getType() == 166) {
      if (store == null) {
        store = new ByteStore(bufferSize);
      } else {
        try {
          store.truncate(0);
        } catch (ValueException ex) {
          throw connection.errorFactory().create(ex);
        }
      }
      try {
        store.write(0, base.getInputStream(-1, connection, connection.errorFactory(), false));
      } catch (Exception ex) {
        throw connection.errorFactory().create(ex);
      }
    }
  }

  @Override
  public Object getObject() throws SQLException {
    if (isNull) {
      return null;
    }
    return getString(-1, null);
  }
}
