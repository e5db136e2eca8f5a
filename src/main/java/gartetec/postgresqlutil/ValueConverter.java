/*
 * Converts between bytes in a named character set and Java text. It looks the Charset up on every
 * call, so an unknown name fails as a ValueException only when a conversion runs.
 */
package gartetec.postgresqlutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Converts between a connection's character set and Java text. Malformed bytes are a
 * ValueException, never replaced.
 */
public class ValueConverter {

  private final String charsetName;

  public ValueConverter(String charsetName) {
    this.charsetName = charsetName;
  }

  private Charset charset() throws ValueException {
    try {
      return Charset.forName(charsetName);
    } catch (IllegalArgumentException ex) {
      throw new ValueException("Unsupported character set " + charsetName);
    }
  }

  public Reader toReader(InputStream in) throws ValueException {
    // A decoder from newDecoder reports malformed input, so the Reader throws an IOException
    // instead of substituting a char.
    return new InputStreamReader(in, charset().newDecoder());
  }

  public String toString(byte[] bytes, int offset, int length) throws ValueException {
    try {
      return charset().newDecoder().decode(ByteBuffer.wrap(bytes, offset, length)).toString();
    } catch (CharacterCodingException ex) {
      throw new ValueException("Malformed " + charsetName + " text");
    }
  }

  public byte[] toBytes(String s) throws ValueException {
    // getBytes replaces unmappable chars rather than failing.
    return s.getBytes(charset());
  }
}
