package ro.dalvetec.db.core;

/**
 * A {@link DatabaseException} under the name the older nodes use.
 */
public class DBException extends DatabaseException {

  public DBException(String message, Throwable cause) {
    super(message, cause);
  }
}
