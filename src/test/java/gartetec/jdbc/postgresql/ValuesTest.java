/*
 * Tests the value classes against hand-built DataRows: row() encodes the columns into one
 * WireInput, each load call consumes the next column, and the assertions check the getters'
 * results and the SQLException vendor codes. Most tests use the shared connection with server
 * version 15 and spool threshold 8192, and one builds a version 8 connection. Helpers read a
 * Reader to a String, count spool files in the temp directory and compare an exception's vendor
 * code.
 */
package gartetec.jdbc.postgresql;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import gartetec.jdbc.postgresql.wp.WireInput;
import gartetec.jdbc.postgresqlbase.ErrorFactory;
import gartetec.jdbc.postgresqlbase.IntervalValue;
import gartetec.jdbc.postgresqlbase.MessageReader;
import gartetec.jdbc.postgresqlbase.MessageWriter;

public class ValuesTest {

  private final PostgreSQLImplConnection conn = new PostgreSQLImplConnection(15, 8192);
  private final ErrorFactory errors = conn.base.errorFactory();
  /** 20000 chars, 21000 UTF-8 bytes: past the 16384-byte threshold and the 2048-char spool. */
  private final String big = "0123456789abcdefghé".repeat(1000) + "0".repeat(1000);

  /** The columns of a DataRow: null is NULL, an Integer an int4, a String its UTF-8 text. */
  private WireInput row(Object... columns) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (Object column : columns) {
      if (column == null) {
        out.writeInt(-1);
      } else if (column instanceof Integer) {
        // An Integer becomes an int4 field: length 4, then its four big-endian bytes.
        out.writeInt(4);
        out.writeInt((Integer)column);
      } else {
        // The length is in UTF-8 bytes, so each é counts two.
        byte[] b = ((String)column).getBytes(UTF_8);
        out.writeInt(b.length);
        out.write(b);
      }
    }
    return new WireInput(new ByteArrayInputStream(bytes.toByteArray()), errors);
  }

  private static String read(Reader r) throws IOException {
    StringBuilder s = new StringBuilder();
    for (int c; (c = r.read()) >= 0; ) {
      s.append((char)c);
    }
    return s.toString();
  }

  private static int spoolFiles() {
    // Names from SpoolBuffer's createTempFile start with "spool". Files from other sources count
    // too, so only differences between two counts are meaningful.
    return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("spool")).length;
  }

  private static void assertError(int code, ThrowingRunnable call) {
    assertEquals(code, assertThrows(SQLException.class, call).getErrorCode());
  }

  @Test
  public void integerColumn() throws Exception {
    IntegerValue v = new IntegerValue(conn);
    // The column 42 and then NULL: after the second load, getObject is null and getInt falls back
    // to 0.
    WireInput in = row(42, null);
    v.load(in);
    assertEquals(42, v.getInt(errors));
    assertEquals("42", v.getString(-1, errors));
    assertEquals(42, v.getObject());
    v.load(in);
    assertNull(v.getObject());
    assertEquals(0, v.getInt(errors));
  }

  @Test
  public void byteaHex() throws Exception {
    BinaryValue v = new BinaryValue(conn, 166);
    // Uppercase hex, text without the \x prefix, NULL, and \x0g, whose g is not a hex digit.
    WireInput in = row("\\x0102FF", "abc", null, "\\x0g");
    v.load(in);
    assertArrayEquals(new byte[] {1, 2, -1}, v.getBytes(-1, null, errors));
    assertEquals("0102ff", v.getObject());
    // maxLength 2 limits the stream to the first two bytes, 1 and 2.
    InputStream stream = v.getBinaryStream(2, conn.base, errors, false);
    v.load(in);
    // The stream handed out keeps reading its own row.
    assertArrayEquals(new byte[] {1, 2}, stream.readAllBytes());
    assertArrayEquals("abc".getBytes(UTF_8), v.getBytes(-1, null, errors));
    v.load(in);
    assertNull(v.getObject());
    // The g makes the last load fail with 6024.
    assertError(6024, () -> v.load(in));
  }

  @Test
  public void byteaEscapeFromOlderServer() throws Exception {
    // Server version 8, for which the test expects bytea in escape format.
    BinaryValue v = new BinaryValue(new PostgreSQLImplConnection(8, 8192), 166);
    // NULL, empty, then a\\b\001\377, which decodes to a, one backslash, b, 1 and 255, and finally
    // \9, whose 9 is not an octal digit.
    WireInput in = row(null, "", "a\\\\b\\001\\377", "\\9");
    v.load(in);
    v.load(in);
    assertEquals("", v.getObject());
    v.load(in);
    assertArrayEquals(new byte[] {'a', '\\', 'b', 1, -1}, v.getBytes(-1, null, errors));
    assertError(6024, () -> v.load(in));
  }

  @Test
  public void rawBinaryKeepsBytesAndCopiesBytea() throws Exception {
    RawBinaryValue raw = new RawBinaryValue(conn);
    BinaryValue bytea = new BinaryValue(conn, 166);
    // The same text twice: raw keeps the bytes as sent, while bytea decodes them.
    WireInput in = row("\\x0a0b", "\\x0a0b");
    raw.load(in);
    assertArrayEquals("\\x0a0b".getBytes(UTF_8), raw.getBytes(-1, null, errors));
    bytea.load(in);
    // After copyFrom, raw holds the decoded bytes 10 and 11, not the text.
    raw.copyFrom(bytea);
    assertArrayEquals(new byte[] {10, 11}, raw.getBytes(-1, null, errors));
  }

  @Test
  public void textInMemory() throws Exception {
    LobValue v = new LobValue(conn, 12);
    // Each column is one group of conversions on the same value: it runs from " 42 " for the
    // integer getters, whose spaces are accepted, to "x", which none of them can convert.
    WireInput in = row(" 42 ", "t", "1.5", "2024-01-02", "10:11:12", "1 year 2 mons -3 days 04:05:06.5",
        "-1 days -02:03:04", "abc", "x");
    v.load(in);
    assertEquals(42, v.getInt(errors));
    assertEquals(42L, v.getLong(errors));
    assertEquals(42, v.getShort(errors));
    assertEquals(42, v.getByte(errors));
    // getString(2) keeps the first two chars, the leading space included.
    assertEquals(" 4", v.getString(2, errors));
    v.load(in);
    assertTrue(v.getBoolean(errors));
    v.load(in);
    assertEquals(1.5, v.getDouble(errors), 0);
    assertEquals(1.5f, v.getFloat(errors), 0);
    assertEquals(new BigDecimal("1.5"), v.getBigDecimal(errors));
    v.load(in);
    assertEquals(Date.valueOf("2024-01-02"), v.getDate(-1, errors));
    v.load(in);
    assertEquals(Time.valueOf("10:11:12"), v.getTime(-1, errors));
    v.load(in);
    // Only the days are negative here; the time part has no sign, so 4, 5 and 6.5 stay positive.
    IntervalValue i = v.getInterval(-1, errors);
    assertArrayEquals(new double[] {1, 2, -3, 4, 5, 6.5},
        new double[] {i.years, i.months, i.days, i.hours, i.minutes, i.seconds}, 0);
    v.load(in);
    i = v.getInterval(-1, errors);
    // The '-' before 02 multiplies hours, minutes and seconds by -1, giving -2, -3 and -4.
    assertArrayEquals(new double[] {-1, -2, -3, -4}, new double[] {i.days, i.hours, i.minutes, i.seconds}, 0);
    v.load(in);
    // getBytes encodes through the connection's converter and keeps the first 2 bytes.
    assertArrayEquals("ab".getBytes(UTF_8), v.getBytes(2, conn.base.valueConverter(), errors));
    v.load(in);
    // Unconvertible text fails with 6024, not with the 6021 of an unsupported getter.
    assertError(6024, () -> v.getInt(errors));
    assertError(6024, () -> v.getBoolean(errors));
    assertError(6024, () -> v.getInterval(-1, errors));
  }

  @Test
  public void largeTextIsSpooled() throws Exception {
    LobValue v = new LobValue(conn, 12);
    v.load(row(big));
    assertEquals(big, v.getString(-1, errors));
    // maxLength 10 cuts the text to its first 10 chars.
    assertEquals(big.substring(0, 10), v.getString(10, errors));
    // For this spooled text, a limit of 100 gives 50 chars, and the binary stream gives those 50
    // chars as 100 UTF-16BE bytes.
    assertEquals(big.substring(0, 50), read(v.getCharacterStream(100, conn.base, errors, false)));
    assertArrayEquals(big.substring(0, 50).getBytes(UTF_16BE),
        v.getBinaryStream(100, conn.base, errors, false).readAllBytes());
  }

  @Test
  public void spoolThresholdIs16384Bytes() throws Exception {
    LobValue v = new LobValue(conn, 12);
    // 16383 and 16384 one-byte chars, just below and exactly at the threshold.
    WireInput in = row("a".repeat(16383), "a".repeat(16384));
    v.load(in);
    // Only the spooled form limits the reader, to maxLength / 2 chars.
    assertEquals(16383, read(v.getCharacterStream(100, conn.base, errors, false)).length());
    v.load(in);
    assertEquals(50, read(v.getCharacterStream(100, conn.base, errors, false)).length());
  }

  @Test
  public void clobKeepsItsValueAfterNextLoad() throws Exception {
    LobValue v = new LobValue(conn, 164);
    WireInput in = row("abc", big, "next");
    v.load(in);
    // Clobs taken before later loads must keep their own rows: first and again hold "abc", and
    // spooled holds big.
    Clob first = v.getClob(conn.base, errors);
    Clob again = (Clob)v.getObject();
    v.load(in);
    Clob spooled = v.getClob(conn.base, errors);
    v.load(in);
    assertEquals("abc", first.getSubString(1, 3));
    assertEquals(3, again.length());
    assertEquals(big, spooled.getSubString(1, big.length()));
    // setString(2, "XY") writes at index 1 of "0123456789...", and truncate(5) leaves "0XY34", so
    // asking for 10 chars returns 5.
    spooled.setString(2, "XY");
    spooled.truncate(5);
    assertEquals("0XY34", spooled.getSubString(1, 10));
    first.free();
    again.free();
    // Once both Clobs over the first row are freed, its buffer has been emptied, so length reads
    // 0.
    assertEquals(0, first.length());

    LobValue text = new LobValue(conn, 12);
    text.load(row("abc"));
    // The same class with type 12 gives no Clob and fails with 6021.
    assertError(6021, () -> text.getClob(conn.base, errors));
  }

  @Test
  public void rowCopies() throws Exception {
    LobValue text = new LobValue(conn, 164);
    LobValue textCopy = new LobValue(conn, 164);
    WireInput in = row("abc", big, big, "next");
    text.load(in);
    textCopy.copyFrom(text);
    assertEquals("abc", textCopy.getString(-1, errors));
    text.load(in);
    // The spool file count before copying the spooled value big.
    int files = spoolFiles();
    textCopy.copyFrom(text);
    // A large copy leaves memory for a file, as the value it copies did.
    assertEquals(files + 1, spoolFiles());
    text.load(in);
    textCopy.copyFrom(text);
    // Freeing a Clob over the copy leaves the copy whole.
    textCopy.getClob(conn.base, errors).free();
    text.load(in);
    // text has moved on to "next" while the copy still gives big.
    assertEquals(big, textCopy.getString(-1, errors));

    BinaryValue bytea = new BinaryValue(conn, 166);
    BinaryValue byteaCopy = new BinaryValue(conn, 166);
    bytea.load(row("\\x0102"));
    byteaCopy.copyFrom(bytea);
    assertArrayEquals(new byte[] {1, 2}, byteaCopy.getBytes(-1, null, errors));

    NumericTextValue number = new NumericTextValue(conn, 4);
    in = row("123", "7");
    number.load(in);
    // copy() yields an independent value: number then loads "7" and the copy still reads 123.
    NumericTextValue numberCopy = (NumericTextValue)number.copy();
    number.load(in);
    assertEquals(123, numberCopy.getInt(errors));
  }

  @Test
  public void writeToAndReadFromRoundTrip() throws Exception {
    LobValue source = new LobValue(conn, 164);
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    MessageWriter out = new MessageWriter(message, errors);
    WireInput in = row(big, "abc", null);
    // Three states go into one message in turn: big, "abc" and NULL. readFrom must read them back
    // in that order.
    for (int i = 0; i < 3; i++) {
      source.load(in);
      source.writeTo(out);
    }
    LobValue target = new LobValue(conn, 164);
    MessageReader back = new MessageReader(new ByteArrayInputStream(message.toByteArray()), errors);
    target.readFrom(back);
    assertEquals(big, target.getString(-1, errors));
    target.readFrom(back);
    assertEquals("abc", target.getClob(conn.base, errors).getSubString(1, 3));
    target.readFrom(back);
    assertNull(target.getObject());
  }

  @Test
  public void numericText() throws Exception {
    NumericTextValue v = new NumericTextValue(conn, 4);
    // Integer.MIN_VALUE as text, a plain number, then 40000, above a short's 32767, and 200, above
    // a byte's 127.
    WireInput in = row("-2147483648", "123", "40000", "200");
    v.load(in);
    assertEquals(Integer.MIN_VALUE, v.getInt(errors));
    v.load(in);
    assertEquals(123L, v.getLong(errors));
    assertEquals(new BigDecimal(123), v.getBigDecimal(errors));
    assertTrue(v.getBoolean(errors));
    assertEquals("12", v.getString(2, errors));
    v.load(in);
    // Out of range gives 6104 with SQLState 22007 rather than the default HY000.
    SQLException ex = assertThrows(SQLException.class, () -> v.getShort(errors));
    assertEquals(6104, ex.getErrorCode());
    assertEquals("22007", ex.getSQLState());
    v.load(in);
    assertError(6104, () -> v.getByte(errors));
  }
}
