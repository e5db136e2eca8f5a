/*
 * Reads a binary column value from the wire protocol into the inherited ByteStore, choosing a
 * decoding by server version and by the value's first two bytes. load clears or reuses the store
 * before writing into it, copyFrom refills it from a type 166 source, and getObject returns the
 * string form.
 */
package gartetec.jdbc.postgresql;

import java.io.InputStream;
import java.sql.SQLException;

import gartetec.jdbc.postgresql.wp.WireInput;
import gartetec.jdbc.postgresqlbase.BaseValue;
import gartetec.jdbc.postgresqlbase.LargeObjectValue;
import gartetec.postgresqlutil.ByteStore;
import gartetec.postgresqlutil.ValueException;

public class BinaryValue extends LargeObjectValue implements ValueGetter {

  /**
   * Field initializers run after super(...), so the inherited connection is already set when owner
   * is cast and read here.
   */
  int bufferSize = ((PostgreSQLImplConnection)connection.owner).bufferSize;

  public BinaryValue(PostgreSQLImplConnection connection, int type) {
    super(connection.base, type);
  }

  public void load(WireInput in) throws SQLException {
    // A pending value's unlocked store is dropped so that a fresh ByteStore is built below.
    if (pending) {
      if (store != null && !store.locked) {
        store = null;
      }
    }
    pending = false;

    int rawLen = in.readInt();
    isNull = rawLen < 0;
    if (rawLen >= 0) {
      try {
        if (store == null) {
          store = new ByteStore(bufferSize);
        } else {
          store.prepare(2);
        }

        // A zero-length value stops here, after the store has been prepared and isNull set.
        if (rawLen == 0) {
          return;
        }

        long seek = 0;
        InputStream is = null;

        // From server version 9 onward the first two bytes are consumed, so rawLen drops by 2. A
        // leading backslash followed by x selects the hex stream; for example, a raw length of 10
        // leaves 8 hex characters to decode.
        if (((PostgreSQLImplConnection)connection.owner).serverVersion >= 9) {
          char c1 = (char)in.readByte();
          char c2 = (char)in.readByte();
          rawLen -= 2;
          if (c1 == '\\' && c2 == 'x') {
            is = in.readHexStream(rawLen);
          } else {
            // Otherwise those two bytes are data at positions 0 and 1, and seek makes the rest
            // land from position 2.
            store.writeByte(seek++, (byte)c1);
            store.writeByte(seek++, (byte)c2);
            is = in.readStream(rawLen);
          }
        } else {
          is = in.readEscapeStream(rawLen);
        }

        store.write(seek, is);
      } catch (Exception ex) {
        throw connection.errorFactory().create(ex);
      }
    }
  }

  @Override
  public void copyFrom(BaseValue base) throws SQLException {
    super.copyFrom(base);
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
