package ro.dalvetec.db.core;

/**
 * The program's core failed while a node read its children.
 */
public class DbCoreException extends Exception {

  public DbCoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
