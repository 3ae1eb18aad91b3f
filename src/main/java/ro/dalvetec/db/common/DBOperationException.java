package ro.dalvetec.db.common;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * An operation on a node of the database tree failed.
 */
public class DBOperationException extends DBConnectorException {

  /**
   * @param cause The failure.
   * @param node The node.
   */
  public DBOperationException(Exception cause, Object node) {
    // Keeps the node with the cause; the other constructors carry no node.
    super(cause, node);
  }

  public DBOperationException(Exception cause) {
    super(cause);
  }

  public DBOperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
