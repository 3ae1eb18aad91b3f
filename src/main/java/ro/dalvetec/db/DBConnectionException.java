package ro.dalvetec.db;

/**
 * A JDBC connection could not be had.
 */
public class DBConnectionException extends DataModelException {

  public DBConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
