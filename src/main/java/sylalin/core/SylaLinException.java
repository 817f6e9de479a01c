/*
 * A checked exception that carries only a message, with no cause.
 */
package sylalin.core;

public class SylaLinException extends Exception {

  public SylaLinException(String message) {
    super(message);
  }
}
