/*
 * Serves a binary value held in a ByteStore in three ways: as a length-limited stream reading the
 * store's array in place, as a byte array, or as lowercase hex text. The stream sets pending to
 * record that such a reader is out, while getBytes and getString read the whole store afresh
 * through stored().
 */
package gartetec.jdbc.postgresqlbase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;

import gartetec.postgresqlutil.ByteStore;
import gartetec.postgresqlutil.ValueConverter;

/**
 * A binary value held in a ByteStore.
 */
public class LargeObjectValue extends BaseValue {

  /** Set when a stream reading the store in place was handed out. */
  protected boolean pending;
  protected ByteStore store;

  public LargeObjectValue(BaseConnection connection, int type) {
    this.connection = connection;
    this.type = type;
  }

  @Override
  public boolean supportsStreams() {
    return true;
  }

  @Override
  public InputStream getBinaryStream(int maxLength, BaseConnection connection, ErrorFactory errors, boolean applyMax) throws SQLException {
    if (isNull) {
      return null;
    }
    pending = true;
    // A maxLength of -1 leaves the stream unlimited; applyMax is not consulted.
    return new LimitedInputStream(store.openStream(), maxLength, connection, errors);
  }

  private byte[] stored() throws SQLException {
    try {
      return store.openStream().readAllBytes();
    } catch (IOException ex) {
      throw connection.errorFactory().create(ex);
    }
  }

  @Override
  public byte[] getBytes(int length, ValueConverter converter, ErrorFactory errors) throws SQLException {
    if (isNull) {
      return null;
    }
    byte[] bytes = stored();
    // With 3 stored bytes, length 2 gives a copy of the first 2, while -1 or a larger length gives
    // all 3.
    return length != -1 && bytes.length > length ? Arrays.copyOf(bytes, length) : bytes;
  }

  /** The bytes as lowercase hex, for example "0102ff". errors may be null. */
  @Override
  public String getString(int maxLength, ErrorFactory errors) throws SQLException {
    if (isNull) {
      return null;
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : stored()) {
      hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    // maxLength counts hex chars, so 2 cuts "0102ff" to "01".
    if (maxLength != -1 && hex.length() > maxLength) {
      hex.setLength(maxLength);
    }
    return hex.toString();
  }
}
