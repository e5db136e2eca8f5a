/*
 * Reads back, in the order they were written, the flags, ints, byte runs and char sequences that
 * MessageWriter puts into a message, turning each IOException into an SQLException.
 */
package gartetec.jdbc.postgresqlbase;

import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads what MessageWriter wrote.
 */
public class MessageReader {

  private final DataInputStream in;
  private final ErrorFactory errors;

  public MessageReader(InputStream in, ErrorFactory errors) {
    this.in = new DataInputStream(in);
    this.errors = errors;
  }

  public boolean readFlag() throws SQLException {
    try {
      return in.readBoolean();
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  public int readInt() throws SQLException {
    try {
      return in.readInt();
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  public void readFully(byte[] b, int off, int len) throws SQLException {
    try {
      in.readFully(b, off, len);
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  public Reader readReader() throws SQLException {
    try {
      // The char count comes first and sizes the array. Each char is then read as two bytes, high
      // byte first, so the whole text sits in memory before the Reader is returned.
      char[] chars = new char[in.readInt()];
      for (int i = 0; i < chars.length; i++) {
        chars[i] = in.readChar();
      }
      return new CharArrayReader(chars);
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }
}
