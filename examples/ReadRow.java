/*
 * Hand-encodes one DataRow, where each column is an Int32 byte length followed by that many bytes
 * and -1 stands for NULL, then reads it back through WireInput into four value objects. The load
 * calls must follow the column order, because each one consumes the next field of the one shared
 * stream. Each value is then printed through a getter its type supports, and the Clob taken from
 * the text value is freed at the end.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;

import gartetec.jdbc.postgresql.BinaryValue;
import gartetec.jdbc.postgresql.IntegerValue;
import gartetec.jdbc.postgresql.LobValue;
import gartetec.jdbc.postgresql.PostgreSQLImplConnection;
import gartetec.jdbc.postgresql.wp.WireInput;
import gartetec.jdbc.postgresqlbase.ErrorFactory;

/** Reads the columns of one DataRow: an int4, a bytea, a text value and a NULL. */
public class ReadRow {

  public static void main(String[] args) throws Exception {
    PostgreSQLImplConnection connection = new PostgreSQLImplConnection(15, 8192);
    ErrorFactory errors = connection.base.errorFactory();

    ByteArrayOutputStream row = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(row);
    out.writeInt(4);
    out.writeInt(42);
    // Eight ASCII bytes: a backslash, x and six hex digits, which decode to the bytes 1, 2 and
    // 255.
    byte[] bytea = "\\x0102ff".getBytes(StandardCharsets.US_ASCII);
    out.writeInt(bytea.length);
    out.write(bytea);
    byte[] text = "Hello, world".getBytes(StandardCharsets.UTF_8);
    out.writeInt(text.length);
    out.write(text);
    out.writeInt(-1);

    WireInput in = new WireInput(new ByteArrayInputStream(row.toByteArray()), errors);
    IntegerValue id = new IntegerValue(connection);
    BinaryValue data = new BinaryValue(connection, 166);
    LobValue note = new LobValue(connection, 164);
    LobValue missing = new LobValue(connection, 164);
    id.load(in);
    data.load(in);
    note.load(in);
    missing.load(in);

    System.out.println("int4 getInt:     " + id.getInt(errors));
    System.out.println("bytea getObject: " + data.getObject());
    System.out.println("text getString:  " + note.getString(-1, errors));
    Clob clob = note.getClob(connection.base, errors);
    System.out.println("text Clob length: " + clob.length());
    System.out.println("NULL getObject:  " + missing.getObject());
    clob.free();
  }
}
