package gartetec.postgresqlutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The bytes of one binary value, in memory.
 */
public class ByteStore {

  /** A locked store stays with its value at the next load, even when a stream over it is out. */
  public boolean locked;

  private byte[] bytes;
  private int length;

  public ByteStore(int size) {
    bytes = new byte[Math.max(size, 0)];
  }

  /** Empties the store for the next value, with room for at least reserve bytes. */
  public void prepare(int reserve) {
    length = 0;
    ensure(reserve);
  }

  private void ensure(long size) {
    if (size > bytes.length) {
      bytes = Arrays.copyOf(bytes, (int)Math.max(size, 2L * bytes.length));
    }
  }

  public void writeByte(long pos, byte b) {
    ensure(pos + 1);
    bytes[(int)pos] = b;
    length = (int)Math.max(length, pos + 1);
  }

  public void write(long pos, InputStream in) throws IOException {
    for (int n; ; pos += n) {
      ensure(pos + 4096);
      n = in.read(bytes, (int)pos, bytes.length - (int)pos);
      if (n < 0) {
        return;
      }
      length = (int)Math.max(length, pos + n);
    }
  }

  public void truncate(long length) throws ValueException {
    if (length < 0 || length > this.length) {
      throw new ValueException("Length " + length + " is outside 0.." + this.length);
    }
    this.length = (int)length;
  }

  /** The bytes 0..length, read in place. */
  public InputStream openStream() {
    return new ByteArrayInputStream(bytes, 0, length);
  }
}
