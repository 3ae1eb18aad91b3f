package ro.dalvetec.db;

/**
 * A JDBC connection could not be had.
 */
public class DBConnectionException extends ModelException {

  /**
   * Being a ModelException, it is caught by handlers of that type.
   */
  public DBConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
