package ro.dalvetec.db.elements;

import ro.dalvetec.db.common.DBOperationException;

/**
 * An operation on a resource node failed.
 */
public class ResourceException extends DBOperationException {

  /**
   * @param cause The failure.
   * @param node The resource node.
   */
  public ResourceException(Exception cause, Object node) {
    super(cause, node);
  }

  public ResourceException(String message) {
    super(message, null);
  }

  /**
   * The cause must not be null, because its message is read before the superclass sees it.
   */
  protected ResourceException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
