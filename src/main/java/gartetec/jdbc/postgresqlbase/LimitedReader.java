package gartetec.jdbc.postgresqlbase;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads at most limit chars, then ends. A limit of -1 means none; it is read at each read.
 */
public class LimitedReader extends Reader {

  public int limit;
  private final Reader in;
  private int count;

  public LimitedReader(Reader in, int limit, BaseConnection connection, ErrorFactory errors) {
    this.in = in;
    this.limit = limit;
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    if (limit != -1) {
      if (count >= limit && len > 0) {
        return -1;
      }
      len = Math.min(len, limit - count);
    }
    int n = in.read(cbuf, off, len);
    count += Math.max(n, 0);
    return n;
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
