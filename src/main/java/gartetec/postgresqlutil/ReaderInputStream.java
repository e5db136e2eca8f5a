package gartetec.postgresqlutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Gives each char of a reader as two bytes, high byte first (UTF-16BE).
 */
public class ReaderInputStream extends InputStream {

  private final Reader reader;
  private int low = -1;

  public ReaderInputStream(Reader reader) {
    this.reader = reader;
  }

  @Override
  public int read() throws IOException {
    if (low >= 0) {
      int b = low;
      low = -1;
      return b;
    }
    int c = reader.read();
    if (c < 0) {
      return -1;
    }
    low = c & 0xFF;
    return c >> 8;
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }
}
