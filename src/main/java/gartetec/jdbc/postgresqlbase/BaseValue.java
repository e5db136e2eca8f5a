/*
 * Base for a column value: subclasses set connection and type, track isNull and override only the
 * getters their type supports, while every other getter, copy, writeTo and readFrom fails through
 * typeError with code 6021. Some defaults delegate, so one override serves several callers:
 * getObject returns getString(-1, ...), getInputStream forwards to getBinaryStream, and openReader
 * forwards to getCharacterStream with applyMax false.
 */
package gartetec.jdbc.postgresqlbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import gartetec.postgresqlutil.ValueConverter;
import gartetec.postgresqlutil.ValueException;

/**
 * One column value. Each getter that a type does not support throws error 6021.
 */
public abstract class BaseValue {

  protected BaseConnection connection;
  protected int type;
  /**
   * Starts true, so a value that was never loaded reads as NULL; reset returns it to that state.
   */
  protected boolean isNull = true;
  protected boolean cacheValid;
  /**
   * copyFrom clears both, so no conversion cached from the earlier content survives a copy.
   */
  protected Object cachedValue;

  public int getType() {
    return type;
  }

  /**
   * Subclasses that can serve a binary stream, such as LargeObjectValue, return true.
   */
  public boolean supportsStreams() {
    return false;
  }

  public boolean supportsReaders() {
    return false;
  }

  public void setCharacterMode(boolean value) {
  }

  public void reset() {
    isNull = true;
  }

  /**
   * The base part of a copy moves only the null flag.
   */
  public void copyFrom(BaseValue base) throws SQLException {
    isNull = base.isNull;
    cacheValid = false;
    cachedValue = null;
  }

  /**
   * Unsupported unless overridden; it takes its ErrorFactory from the value's own connection,
   * because it is given none.
   */
  public BaseValue copy() throws SQLException {
    throw typeError(connection.errorFactory());
  }

  public InputStream getInputStream(int maxLength, BaseConnection connection, ErrorFactory errors, boolean applyMax) throws SQLException {
    return getBinaryStream(maxLength, connection, errors, applyMax);
  }

  public Reader openReader(int maxLength, BaseConnection connection, ErrorFactory errors) throws SQLException {
    return getCharacterStream(maxLength, connection, errors, false);
  }

  /**
   * Without an errors argument it falls back to the value's own connection's ErrorFactory;
   * maxLength -1 asks for the whole text.
   */
  public Object getObject() throws SQLException {
    return getString(-1, connection.errorFactory());
  }

  public Reader getCharacterStream(int maxLength, BaseConnection connection, ErrorFactory errors, boolean applyMax) throws SQLException {
    throw typeError(errors);
  }

  public InputStream getBinaryStream(int maxLength, BaseConnection connection, ErrorFactory errors, boolean applyMax) throws SQLException {
    throw typeError(errors);
  }

  public String getString(int maxLength, ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public Clob getClob(BaseConnection connection, ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public void writeTo(MessageWriter out) throws SQLException {
    throw typeError(connection.errorFactory());
  }

  public void readFrom(MessageReader in) throws SQLException {
    throw typeError(connection.errorFactory());
  }

  public byte getByte(ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public short getShort(ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public int getInt(ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public long getLong(ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public float getFloat(ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public double getDouble(ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public boolean getBoolean(ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public BigDecimal getBigDecimal(ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public byte[] getBytes(int length, ValueConverter converter, ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public Date getDate(int length, ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public Time getTime(int length, ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  public IntervalValue getInterval(int length, ErrorFactory errors) throws SQLException {
    throw typeError(errors);
  }

  /**
   * Returns rather than throws, so each getter can write throw typeError(errors) and compile
   * without a trailing return.
   */
  protected SQLException typeError(ErrorFactory errors) {
    return errors.create(6021);
  }

  /**
   * The ValueException becomes an SQLException that carries its message and keeps it as the cause,
   * with vendor code 0 because create(Exception) sets none.
   */
  protected byte[] convertBytes(String s, ValueConverter converter, ErrorFactory errors) throws SQLException {
    try {
      return converter.toBytes(s);
    } catch (ValueException ex) {
      throw errors.create(ex);
    }
  }

  /**
   * A NumberFormatException from Double.parseDouble is not mapped to an SQLException here.
   */
  protected double parseDouble(String s) {
    return Double.parseDouble(s);
  }
}
