package ro.dalvetec.db.model;

/**
 * A node of the database tree failed to do what was asked, e.g. to read its children from the database.
 */
public class DatabaseException extends ro.dalvetec.db.core.DatabaseException {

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
    super(message, null);
    this.node = null;
  }

  /**
   * @return The node that failed.
   */
  public DatabaseNode getNode() {
    return node;
  }
}
