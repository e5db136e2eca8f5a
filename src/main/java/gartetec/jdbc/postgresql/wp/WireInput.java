/*
 * Reads big-endian fields from a backend message stream and turns every IOException into an
 * SQLException through the given ErrorFactory. readInt, readByte and readFully read a field
 * directly. The three stream methods first take exactly n bytes through take, then hand back a new
 * in-memory stream over the raw or decoded bytes, so the next read starts after the field even
 * when decoding fails.
 */
package gartetec.jdbc.postgresql.wp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import gartetec.jdbc.postgresqlbase.ErrorFactory;

/**
 * Reads the fields of a backend message. The stream methods take the next n bytes whole and return
 * the value they hold; malformed text is error 6024.
 */
public class WireInput {

  private final DataInputStream in;
  private final ErrorFactory errors;

  public WireInput(InputStream in, ErrorFactory errors) {
    this.in = new DataInputStream(in);
    this.errors = errors;
  }

  public int readInt() throws SQLException {
    try {
      return in.readInt();
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  public byte readByte() throws SQLException {
    try {
      return in.readByte();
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

  private byte[] take(int n) throws SQLException {
    byte[] b = new byte[n];
    readFully(b, 0, n);
    return b;
  }

  public InputStream readStream(int n) throws SQLException {
    return new ByteArrayInputStream(take(n));
  }

  /** n hex digits, in either case, give n / 2 bytes. */
  public InputStream readHexStream(int n) throws SQLException {
    byte[] text = take(n);
    // An odd count fails only after its bytes were consumed.
    if (n % 2 != 0) {
      throw errors.create(6024);
    }
    byte[] out = new byte[n / 2];
    for (int i = 0; i < out.length; i++) {
      // Character.digit gives -1 for a non-hex char; "ff" gives 15 << 4 | 15 = 255, stored as byte
      // -1.
      int high = Character.digit(text[2 * i] & 0xFF, 16);
      int low = Character.digit(text[2 * i + 1] & 0xFF, 16);
      if (high < 0 || low < 0) {
        throw errors.create(6024);
      }
      out[i] = (byte)(high << 4 | low);
    }
    return new ByteArrayInputStream(out);
  }

  /** bytea escape format: a doubled backslash is one, a backslash and three octal digits a byte. */
  public InputStream readEscapeStream(int n) throws SQLException {
    byte[] text = take(n);
    ByteArrayOutputStream out = new ByteArrayOutputStream(n);
    for (int i = 0; i < n; i++) {
      if (text[i] != '\\') {
        out.write(text[i]);
      } else if (i + 1 < n && text[i + 1] == '\\') {
        out.write('\\');
        i++;
      } else if (i + 3 < n && octal(text[i + 1], '3') && octal(text[i + 2], '7') && octal(text[i + 3], '7')) {
        out.write((text[i + 1] - '0') << 6 | (text[i + 2] - '0') << 3 | (text[i + 3] - '0'));
        i += 3;
      } else {
        // A backslash followed by anything else, or too near the end, is malformed.
        throw errors.create(6024);
      }
    }
    return new ByteArrayInputStream(out.toByteArray());
  }

  private static boolean octal(byte b, char max) {
    return b >= '0' && b <= max;
  }
}
