package gartetec.jdbc.postgresqlbase;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes, then ends. A limit of -1 means none; it is read at each read.
 */
public class LimitedInputStream extends InputStream {

  public long limit;
  private final InputStream in;
  private long count;

  public LimitedInputStream(InputStream in, long limit, BaseConnection connection, ErrorFactory errors) {
    this.in = in;
    this.limit = limit;
  }

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 1 ? -1 : b[0] & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (limit != -1) {
      if (count >= limit && len > 0) {
        return -1;
      }
      len = (int)Math.min(len, limit - count);
    }
    int n = in.read(b, off, len);
    count += Math.max(n, 0);
    return n;
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
