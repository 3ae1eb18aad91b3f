package ro.dalvetec.db.model;

import ro.dalvetec.db.DBException;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * A node failed to read its children from the database.
 */
public class DatabaseException extends DBConnectorException {

  /**
   * Transient, so serializing the exception never writes the node; after deserialization it is
   * null.
   */
  private final transient DatabaseNode node;

  /**
   * @param cause The database's error.
   * @param node The node, can be <code>null</code>.
   */
  public DatabaseException(Throwable cause, DatabaseNode node) {
    super(cause.getMessage(), cause);
    this.node = node;
  }

  public DatabaseException(Throwable cause) {
    this(cause, null);
  }

  public DatabaseException(String message) {
    // The message is wrapped in a DBException, so every instance carries a cause.
    this(new DBException(message, null), null);
  }

  /**
   * @return The node that failed.
   */
  public DatabaseNode getNode() {
    return node;
  }
}
