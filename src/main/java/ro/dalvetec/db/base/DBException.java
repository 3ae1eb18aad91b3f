package ro.dalvetec.db.base;

import ro.dalvetec.db.elements.ResourceException;

/**
 * A {@link ResourceException} under the name the collection utilities throw.
 */
public class DBException extends ResourceException {

  public DBException(Throwable cause) {
    super(cause);
  }

  /**
   * The node the failure concerns goes to ResourceException with the cause.
   */
  public DBException(Exception cause, Object node) {
    super(cause, node);
  }

  public DBException(String message) {
    super(message);
  }
}
