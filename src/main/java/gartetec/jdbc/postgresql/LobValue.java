/*
 * Holds a character large value read from the wire in one of two forms. Short values stay as
 * undecoded bytes in byteBuffer, and longer ones are decoded through the converter into a
 * SpoolBuffer of characters. Streams and getString read these forms directly, while the numeric,
 * date, time and boolean getters parse the trimmed result of getString. writeTo and readFrom carry
 * the same two forms across a message. resetBuffer runs before each reload or copy so that every
 * hold taken on the spool is matched by a release.
 */
package gartetec.jdbc.postgresql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import gartetec.jdbc.postgresql.wp.WireInput;
import gartetec.jdbc.postgresqlbase.BaseConnection;
import gartetec.jdbc.postgresqlbase.BaseValue;
import gartetec.jdbc.postgresqlbase.ErrorFactory;
import gartetec.jdbc.postgresqlbase.IntervalValue;
import gartetec.jdbc.postgresqlbase.LimitedInputStream;
import gartetec.jdbc.postgresqlbase.LimitedReader;
import gartetec.jdbc.postgresqlbase.LobAdapter;
import gartetec.jdbc.postgresqlbase.MessageReader;
import gartetec.jdbc.postgresqlbase.MessageWriter;
import gartetec.jdbc.postgresqlbase.SpoolBuffer;
import gartetec.postgresqlutil.ReaderInputStream;
import gartetec.postgresqlutil.ValueConverter;
import gartetec.postgresqlutil.ValueException;

public class LobValue extends BaseValue implements ValueGetter {

  /**
   * Spool of decoded characters, filled when the value is streamed, copied from a spooled source,
   * read back spooled or materialized for a LobAdapter. Adapters share it through hold.
   */
  protected SpoolBuffer buffer;

  /**
   * True while this value owns a use of buffer that resetBuffer must release.
   */
  protected boolean buffered;
  /**
   * When true, getCharacterStream wraps spooled readers in a LimitedReader whose limit follows
   * maxLength.
   */
  protected boolean characterMode = true;
  protected final int bufferSize;

  private final char[] emptyChars = new char[0];
  /**
   * Scratch array that getString reuses between calls; it falls back to the empty array once it
   * grows past maxRetainedChars.
   */
  private char[] charBuffer = emptyChars;
  private final int maxRetainedChars = 64 * 1024;

  /**
   * The array is only ever replaced, never shrunk in place, so byteLength rather than the array's
   * length marks the valid bytes.
   */
  protected byte[] byteBuffer = new byte[1];
  protected int byteLength;

  /**
   * Byte lengths below this stay in memory. For example, 100 bytes go to byteBuffer, while 20000
   * bytes are decoded into the spool.
   */
  public int streamThreshold = 16 * 1024;
  /**
   * Picks which of the two forms every getter reads from.
   */
  private boolean inMemory = false;

  /**
   * Turns raw bytes into characters. copyFrom takes the source's converter so that copied bytes
   * decode the same way.
   */
  protected ValueConverter converter;

  public LobValue(PostgreSQLImplConnection connection, int type) {
    super.connection = connection.base;
    super.type = type;

    bufferSize = connection.base.spoolThreshold();
    converter = connection.base.valueConverter();
  }

  public void load(WireInput in) throws SQLException {
    try {
      // The previous spool use is released first, so the use count is right before this load may
      // hold it again.
      resetBuffer();
      byteLength = in.readInt();
      // A negative length marks SQL NULL and reads no body.
      if (byteLength < 0) {
        isNull = true;
      } else {
        isNull = false;
        if (byteLength < streamThreshold) {
          inMemory = true;
          readBytes(in, byteLength);
        } else {
          inMemory = false;
          readStream(in, byteLength);
        }
      }
    } catch (ValueException ex) {
      throw connection.errorFactory().create(ex);
    }
  }

  private final void readBytes(WireInput in, int byteLength) throws SQLException {
    // The array is replaced only when it is too small, so a shorter value reuses it.
    if (byteLength > byteBuffer.length) {
      byteBuffer = new byte[byteLength];
    }
    in.readFully(byteBuffer, 0, byteLength);
  }

  private final void readStream(WireInput in, int byteLength) throws SQLException, ValueException {
    // A new spool starts at 2048. A kept one is held again, which matches the release in
    // resetBuffer.
    if (buffer == null) {
      buffer = new SpoolBuffer(2048, connection.errorFactory());
    } else {
      buffer.hold();
    }
    buffered = true;

    // Exactly byteLength bytes are taken from the wire, and they are decoded to characters as they
    // are appended.
    InputStream is = in.readStream(byteLength);
    Reader reader = converter.toReader(is);
    buffer.append(reader);
  }

  @Override
  public boolean supportsStreams() {
    return true;
  }

  @Override
  public void reset() {
    // Only the null and cache state are reset here; the spool and its use count are left to
    // resetBuffer.
    isNull = true;
    cacheValid = false;
    cachedValue = null;
  }

  @Override
  public void copyFrom(BaseValue base) throws SQLException {
    super.copyFrom(base);
    resetBuffer();
    if (!isNull) {
      // A non-null source must be a LobValue, otherwise this cast throws ClassCastException.
      LobValue source = (LobValue)base;
      if (source.inMemory) {
        this.inMemory = true;
        // The target array grows to the source array's size when it is smaller, and only
        // byteLength bytes are copied.
        if (this.byteBuffer.length < source.byteBuffer.length) {
          this.byteBuffer = new byte[source.byteBuffer.length];
        }
        this.byteLength = source.byteLength;
        System.arraycopy(source.byteBuffer, 0, byteBuffer, 0, this.byteLength);
      } else {
        this.inMemory = false;
        if (buffer == null) {
          buffer = new SpoolBuffer(2 * 1024, connection.errorFactory());
        } else {
          // The reused spool is held and emptied, then refilled from position 0 with the source's
          // reader.
          buffer.hold();
          buffer.truncate(0);
        }
        buffer.write(0, base.openReader(-1, connection, connection.errorFactory()));
        buffered = true;
      }
      this.converter = source.converter;
    }
  }

  @Override
  public Reader getCharacterStream(final int maxLength, final BaseConnection connection, final ErrorFactory errors, final boolean applyMax) throws SQLException {
    if (isNull) return null;

    if (inMemory) {
      // Each call decodes byteBuffer afresh, so in-memory readers are independent of each other
      // and carry no length limit.
      try {
        ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer, 0, byteLength);
        return converter.toReader(bais);
      } catch (ValueException ex) {
        throw errors.create(6024);
      }
    }

    try {
      Reader r = buffer.openReader();
      if (characterMode) {
        if (!(r instanceof LimitedReader)) {
          // It starts with -1, the same "no limit" that maxLength uses.
          r = new LimitedReader(r, -1, connection, errors);
        }
        // The character limit is half of maxLength; for example, maxLength 100 gives a limit of
        // 50, while -1 leaves the reader unlimited.
        if (maxLength != -1) {
          LimitedReader lr = (LimitedReader)r;
          lr.limit = maxLength / 2;
        }
      }
      return r;
    } catch (Exception ex) {
      // Any non-SQL failure is reported as error 6024.
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
      throw errors.create(6024);
    }
  }

  @Override
  public InputStream getBinaryStream(final int maxLength, final BaseConnection connection, final ErrorFactory errors, final boolean applyMax)
      throws SQLException {
    if (isNull) {
      return null;
    }

    InputStream is = null;

    try {
      Reader r = null;

      // Both forms are decoded to characters first, and ReaderInputStream turns those characters
      // back into bytes, so the stream is not byteBuffer itself.
      if (inMemory) {
        ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer, 0, byteLength);
        r = converter.toReader(bais);
      } else {
        r = buffer.openReader();
      }

      is = new ReaderInputStream(r);

      if (is != null) {
        if (!(is instanceof LimitedInputStream)) {
          is = new LimitedInputStream(is, -1L, connection, errors);
        }
        // Unlike the character stream, the limit here is maxLength unhalved, so 100 stays 100.
        if (maxLength != -1) {
          LimitedInputStream lis = (LimitedInputStream)is;
          lis.limit = maxLength;
        }
      }
    } catch (ValueException ex) {
      throw errors.create(6024);
    }

    return is;
  }

  @Override
  public String getString(final int maxLength, final ErrorFactory errors) throws SQLException {
    if (isNull) return null;
    if (inMemory) {
      return decodeText(maxLength, errors);
    }
    try {
      long len = buffer.length();
      // The length is the spool length capped by maxLength; for example, 5000 characters with
      // maxLength 100 yield a 100-character string.
      if (maxLength != -1 && len > maxLength) {
        len = maxLength;
      }
      // Lengths that cannot size an int-indexed array are rejected.
      if (len >= Integer.MAX_VALUE) {
        throw errors.create(6024);
      }
      if (charBuffer.length < (int)len) {
        charBuffer = new char[(int)len];
      }
      buffer.read(charBuffer, 0, 1, charBuffer.length);
      String val = new String(charBuffer, 0, (int)len);
      // A scratch array above 64K characters is not kept, so one huge value does not hold its
      // memory after the call.
      if (charBuffer.length > maxRetainedChars) {
        charBuffer = emptyChars;
      }
      return val;
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    // Reached only when a non-SQL exception was caught above.
    throw errors.create(6024);
  }

  /**
   * maxLength & Integer.MAX_VALUE turns -1 into Integer.MAX_VALUE, which means no truncation.
   */
  private final String decodeText(int maxLength, ErrorFactory errors) throws SQLException {
    int lim = maxLength & Integer.MAX_VALUE;

    if (lim == Integer.MAX_VALUE) {
      try {
        return converter.toString(byteBuffer, 0, byteLength);
      } catch (ValueException ex) {
        throw errors.create(ex);
      }
    }

    // Truncation counts characters after the whole value is decoded; for example, maxLength 3 on
    // hello gives hel.
    try {
      String val = converter.toString(byteBuffer, 0, byteLength);
      if (lim < val.length()) {
        val = val.substring(0, lim);
      }
      return val;
    } catch (ValueException ex) {
      throw errors.create(ex);
    }
  }

  @Override
  public Object getObject() throws SQLException {
    // Types 164 and 165 get a LobAdapter over the spool, and any other type returns the whole
    // string.
    if (type == 164 || type == 165) {
      if (isNull) {
        return null;
      }
      try {
        // materialize gives an in-memory value a spool, and the extra hold records the adapter as
        // a user of it, which resetBuffer later sees through useCount.
        materialize();
        buffer.hold();
        return new LobAdapter(buffer, connection, null);
      } catch (ValueException ex) {
        throw new SQLException("Can't get Object");
      }
    }
    return getString(-1, connection.errorFactory());
  }

  private final void materialize() throws ValueException, SQLException {
    // This runs at most once per load, because buffered becomes true. inMemory stays true, so
    // getString keeps reading byteBuffer.
    if (inMemory && !buffered) {
      if (buffer == null) {
        buffer = new SpoolBuffer(2 * 1024, connection.errorFactory());
      } else {
        buffer.hold();
      }
      buffered = true;
      ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer, 0, byteLength);
      Reader reader = converter.toReader(bais);
      buffer.append(reader);
    }
  }

  @Override
  public Clob getClob(BaseConnection connection, ErrorFactory errors) throws SQLException {
    // This follows the same path as getObject, but errors go through the given factory and other
    // types raise the type error.
    if (type == 164 || type == 165) {
      if (isNull) {
        return null;
      }
      try {
        materialize();
        buffer.hold();
        return new LobAdapter(buffer, connection, errors);
      } catch (ValueException ex) {
        throw errors.create(6024);
      }
    }
    throw typeError(errors);
  }

  @Override
  public void writeTo(MessageWriter out) throws SQLException {
    // Writes a null flag, then an in-memory flag, then either the length and raw bytes or the
    // spooled characters. readFrom reads in this same order.
    out.writeFlag(isNull);
    if (!isNull) {
      if (inMemory) {
        out.writeFlag(true);
        out.writeInt(byteLength);
        out.writeBytes(byteBuffer, 0, byteLength);
      } else {
        out.writeFlag(false);
        out.writeReader(buffer.openReader());
      }
    }
  }

  @Override
  public void readFrom(MessageReader in) throws SQLException {
    resetBuffer();
    isNull = in.readFlag();

    if (!isNull) {
      // A true flag is followed by a length and raw bytes, and a false flag by a reader of
      // characters.
      if (in.readFlag()) {
        inMemory = true;
        int byteLength = in.readInt();
        // The array is replaced whenever the length differs, not only when it is too small.
        if (byteBuffer == null || byteBuffer.length != byteLength) {
          byteBuffer = new byte[byteLength];
        }
        in.readFully(byteBuffer, 0, byteLength);
        this.byteLength = byteLength;
      } else {
        inMemory = false;

        Reader reader = in.readReader();

        if (buffer == null) {
          // A bufferSize of -1 falls back to 2048 for a new spool.
          int spoolSize = (bufferSize == -1) ? 2 * 1024 : bufferSize;
          buffer = new SpoolBuffer(spoolSize, connection.errorFactory());
        } else {
          buffer.hold();
        }
        buffered = true;
        buffer.append(reader);
      }
      // Cached conversions of the old content are dropped.
      cacheValid = false;
      cachedValue = null;
    }
  }

  @Override
  public boolean supportsReaders() {
    return true;
  }

  @Override
  public void setCharacterMode(boolean value) {
    characterMode = value;
  }

  @Override
  public byte getByte(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return 0;
    }
    try {
      // Parse failures such as NumberFormatException are caught and end in error 6024, while
      // SQLExceptions from getString pass through unchanged.
      return Byte.parseByte(getString(-1, errors).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public BigDecimal getBigDecimal(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return null;
    }
    try {
      String s = getString(-1, errors);
      return new BigDecimal(s.trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public boolean getBoolean(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return false;
    }
    try {
      String s = getString(-1, errors).trim();
      // Case is ignored and spaces are trimmed, so " T " is true and "0" is false; any other text,
      // such as yes, ends in error 6024.
      if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("1")) {
        return true;
      }
      if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("0")) {
        return false;
      }
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public byte[] getBytes(int length, ValueConverter converter, ErrorFactory errors) throws SQLException {
    if (isNull) {
      return null;
    }
    try {
      String s = getString(-1, errors);
      byte[] bytes = convertBytes(s, converter, errors);

      // A length of -1 keeps every byte; otherwise, for example, length 4 on 10 bytes keeps the
      // first 4.
      if (length != -1 && bytes.length > length) {
        byte[] newBytes = new byte[length];
        System.arraycopy(bytes, 0, newBytes, 0, length);
        bytes = newBytes;
      }

      return bytes;
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public Date getDate(int length, ErrorFactory errors) throws SQLException {
    if (isNull) {
      return null;
    }
    try {
      // Date.valueOf accepts only yyyy-[m]m-[d]d text, and anything else ends in error 6024.
      return Date.valueOf(getString(-1, errors).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public Time getTime(int length, ErrorFactory errors) throws SQLException {
    if (isNull) {
      return null;
    }
    try {
      // Time.valueOf accepts only hh:mm:ss text, and anything else ends in error 6024.
      return Time.valueOf(getString(-1, errors).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public IntervalValue getInterval(int length, ErrorFactory errors) throws SQLException {
    if (isNull) return null;
    try {
      return IntervalValue.parse(getString(-1, errors).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public short getShort(ErrorFactory errors) throws SQLException {
    if (isNull) return 0;
    try {
      return Short.parseShort(getString(-1, errors).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public int getInt(ErrorFactory errors) throws SQLException {
    if (isNull) return 0;
    try {
      return Integer.parseInt(getString(-1, errors).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public long getLong(ErrorFactory errors) throws SQLException {
    if (isNull) return 0;
    try {
      return Long.parseLong(getString(-1, errors).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public float getFloat(ErrorFactory errors) throws SQLException {
    if (isNull) return 0.0f;
    try {
      return Float.valueOf(getString(-1, errors).trim()).floatValue();
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  @Override
  public double getDouble(ErrorFactory errors) throws SQLException {
    if (isNull) {
      return 0.0;
    }
    try {
      String s = getString(-1, errors);
      // In-memory values go to parseDouble untrimmed, while spooled ones are trimmed for
      // Double.valueOf.
      if (inMemory) {
        return parseDouble(s);
      } else {
        return Double.valueOf(s.trim()).doubleValue();
      }
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException)ex;
      }
    }
    throw errors.create(6024);
  }

  /**
   * When useCount is above 1, the reference is dropped so the next load allocates its own spool
   * instead of holding the shared one again.
   */
  protected void resetBuffer() throws SQLException {
    if (buffer == null) {
      return;
    }

    // useCount is read before the release, so cnt still includes this value's own use.
    int cnt = buffer.useCount();
    // A buffered value releases its own use; with cnt 1 the spool is kept so that the next load
    // can hold it again.
    if (buffered) {
      buffer.release();
      buffered = false;
      if (cnt > 1) {
        buffer = null;
      }
    } else if (cnt > 0) {
      buffer = null;
    }
  }

}
