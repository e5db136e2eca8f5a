/*
 * Writes a value's parts through a DataOutputStream and turns each IOException into an
 * SQLException. Each method matches a MessageReader method, so reads must follow the order of
 * these writes.
 */
package gartetec.jdbc.postgresqlbase;

import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Writes a value's parts to a message; MessageReader reads them back in the same order.
 */
public class MessageWriter {

  private final DataOutputStream out;
  private final ErrorFactory errors;

  public MessageWriter(OutputStream out, ErrorFactory errors) {
    this.out = new DataOutputStream(out);
    this.errors = errors;
  }

  public void writeFlag(boolean value) throws SQLException {
    try {
      out.writeBoolean(value);
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  public void writeInt(int value) throws SQLException {
    try {
      out.writeInt(value);
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  public void writeBytes(byte[] b, int off, int len) throws SQLException {
    try {
      out.write(b, off, len);
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  /** The reader's chars: an int count, then the chars. */
  public void writeReader(Reader reader) throws SQLException {
    try {
      // The reader is drained first because its char count must come before the chars, and
      // writeChars then writes each char as two bytes, high byte first: "ab" becomes the int 2,
      // then 0x00 0x61 0x00 0x62.
      CharArrayWriter chars = new CharArrayWriter();
      reader.transferTo(chars);
      out.writeInt(chars.size());
      out.writeChars(chars.toString());
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }
}
