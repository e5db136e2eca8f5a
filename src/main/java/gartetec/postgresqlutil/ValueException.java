/*
 * A checked exception that carries only a conversion failure's message.
 */
package gartetec.postgresqlutil;

public class ValueException extends Exception {

  public ValueException(String message) {
    super(message);
  }
}
