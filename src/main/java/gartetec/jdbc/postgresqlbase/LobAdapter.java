/*
 * Implements Clob over a SpoolBuffer. Reads go through getSubString, whose 1-based JDBC position
 * the buffer's read takes as is, while setString subtracts one for the buffer's 0-based write.
 * getAsciiStream and position first build the whole content as a String. free drops this adapter's
 * share of the buffer once, and the setters that return a stream or writer are not supported.
 */
package gartetec.jdbc.postgresqlbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A Clob over a SpoolBuffer that it holds until free().
 */
public class LobAdapter implements Clob {

  private final SpoolBuffer buffer;
  private final ErrorFactory errors;
  private boolean freed;

  public LobAdapter(SpoolBuffer buffer, BaseConnection connection, ErrorFactory errors) {
    this.buffer = buffer;
    this.errors = errors != null ? errors : connection.errorFactory();
  }

  @Override
  public long length() {
    return buffer.length();
  }

  @Override
  public String getSubString(long pos, int length) throws SQLException {
    // A position of 0 or less, or a negative length, fails with 6104.
    if (pos < 1 || length < 0) {
      throw errors.create(6104);
    }
    // The result can be shorter than length, because read returns only the chars that exist from
    // pos: with 5 chars, getSubString(4, 10) gives 2.
    char[] chars = new char[(int)Math.min(length, buffer.length())];
    return new String(chars, 0, buffer.read(chars, 0, pos, chars.length));
  }

  private String content() throws SQLException {
    return getSubString(1, (int)buffer.length());
  }

  @Override
  public Reader getCharacterStream() {
    return buffer.openReader();
  }

  @Override
  public Reader getCharacterStream(long pos, long length) throws SQLException {
    return new StringReader(getSubString(pos, (int)length));
  }

  @Override
  public InputStream getAsciiStream() throws SQLException {
    // US_ASCII turns each char outside ASCII into '?'.
    return new ByteArrayInputStream(content().getBytes(StandardCharsets.US_ASCII));
  }

  @Override
  public long position(String searchstr, long start) throws SQLException {
    // start becomes indexOf's 0-based index, and a hit comes back 1-based: searching "abc" for "c"
    // from 1 gives 3, and a miss gives -1.
    int i = content().indexOf(searchstr, (int)start - 1);
    return i < 0 ? -1 : i + 1;
  }

  @Override
  public long position(Clob searchstr, long start) throws SQLException {
    return position(searchstr.getSubString(1, (int)searchstr.length()), start);
  }

  @Override
  public int setString(long pos, String str) throws SQLException {
    // Overwrites from the 0-based position pos - 1 and extends the length when writing past the
    // end.
    buffer.write(pos - 1, new StringReader(str));
    return str.length();
  }

  @Override
  public int setString(long pos, String str, int offset, int len) throws SQLException {
    return setString(pos, str.substring(offset, offset + len));
  }

  @Override
  public OutputStream setAsciiStream(long pos) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public Writer setCharacterStream(long pos) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void truncate(long len) throws SQLException {
    buffer.truncate(len);
  }

  @Override
  public void free() throws SQLException {
    // A second free is a no-op, so the buffer's other holders keep it.
    if (!freed) {
      // Set before release, so even a failing release counts as this adapter's one release.
      freed = true;
      buffer.release();
    }
  }
}
