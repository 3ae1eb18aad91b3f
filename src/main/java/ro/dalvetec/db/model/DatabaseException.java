package ro.dalvetec.db.model;

/**
 * A node of the database tree failed to do what was asked (e.g. read its children), under the name the tree nodes
 * use.
 */
public class DatabaseException extends ro.dalvetec.db.core.DatabaseException {

  public DatabaseException(String message) {
    super(message, null);
  }

  public DatabaseException(Throwable cause) {
    super(cause.getMessage(), cause);
  }

  /**
   * @param cause The failure.
   * @param node The node that failed.
   */
  public DatabaseException(Throwable cause, Object node) {
    this(cause);
  }
}
