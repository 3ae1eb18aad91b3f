package ro.dalvetec.db.common;

/**
 * A database refused an operation of a node.
 */
public class DatabaseException extends Exception {

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
