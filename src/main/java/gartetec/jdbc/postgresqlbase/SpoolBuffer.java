package gartetec.jdbc.postgresqlbase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The characters of one large value. Up to memoryLimit chars stay in memory; a write past it moves
 * the whole content to a temporary file, two bytes a char, and it stays there. Positions given to
 * read are 1-based, as a Clob's are; those given to write are 0-based.
 *
 * Holders: the value that fills the buffer is the first; hold adds one, release drops one, and the
 * last release empties the buffer and deletes its file.
 */
public class SpoolBuffer {

  private final int memoryLimit;
  private final ErrorFactory errors;
  private final StringBuilder memory = new StringBuilder();
  private File file;
  private RandomAccessFile spool;
  private long length;
  private int holders = 1;

  public SpoolBuffer(int memoryLimit, ErrorFactory errors) {
    this.memoryLimit = memoryLimit;
    this.errors = errors;
  }

  public void append(Reader r) throws SQLException {
    write(length, r);
  }

  public void write(long pos, Reader r) throws SQLException {
    char[] chunk = new char[8192];
    try {
      for (int n; (n = r.read(chunk)) > 0; pos += n) {
        if (spool == null && pos + n > memoryLimit) {
          file = File.createTempFile("spool", ".tmp");
          spool = new RandomAccessFile(file, "rw");
          spool.write(bytes(memory.toString().toCharArray(), memory.length()));
          memory.setLength(0);
        }
        if (spool == null) {
          memory.replace((int)pos, (int)pos + n, new String(chunk, 0, n));
        } else {
          spool.seek(2 * pos);
          spool.write(bytes(chunk, n));
        }
        length = Math.max(length, pos + n);
      }
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  private static byte[] bytes(char[] chars, int n) {
    byte[] b = new byte[2 * n];
    for (int i = 0; i < n; i++) {
      b[2 * i] = (byte)(chars[i] >> 8);
      b[2 * i + 1] = (byte)chars[i];
    }
    return b;
  }

  public void truncate(long length) throws SQLException {
    try {
      if (spool == null) {
        memory.setLength((int)length);
      } else {
        spool.setLength(2 * length);
      }
      this.length = length;
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  public long length() {
    return length;
  }

  /** Reads up to len chars from the 1-based position pos; returns how many, 0 at the end. */
  public int read(char[] dst, int off, long pos, int len) throws SQLException {
    try {
      return readChars(dst, off, pos, len);
    } catch (IOException ex) {
      throw errors.create(ex);
    }
  }

  private int readChars(char[] dst, int off, long pos, int len) throws IOException {
    int n = (int)Math.max(0, Math.min(len, length - pos + 1));
    if (spool == null) {
      memory.getChars((int)pos - 1, (int)pos - 1 + n, dst, off);
      return n;
    }
    byte[] b = new byte[2 * n];
    spool.seek(2 * (pos - 1));
    spool.readFully(b);
    for (int i = 0; i < n; i++) {
      dst[off + i] = (char)((b[2 * i] & 0xFF) << 8 | b[2 * i + 1] & 0xFF);
    }
    return n;
  }

  /** A new reader over the whole content, from the start. */
  public Reader openReader() {
    return new Reader() {
      private long pos = 1;

      @Override
      public int read(char[] dst, int off, int len) throws IOException {
        int n = readChars(dst, off, pos, len);
        pos += n;
        return n == 0 && len > 0 ? -1 : n;
      }

      @Override
      public void close() {
      }
    };
  }

  public int useCount() {
    return holders;
  }

  public void hold() {
    holders++;
  }

  public void release() throws SQLException {
    if (holders > 0 && --holders > 0) {
      return;
    }
    memory.setLength(0);
    length = 0;
    if (spool != null) {
      try {
        spool.close();
      } catch (IOException ex) {
        throw errors.create(ex);
      } finally {
        file.delete();
        spool = null;
      }
    }
  }
}
