package ro.dalvetec.db.core;

/**
 * A {@link DatabaseException} under the name the SQL Server nodes (<code>ro.dalvetec.db.sqlserver</code>) use.
 */
public class DBException extends DatabaseException {

  /**
   * Message and cause go unchanged to the core DatabaseException.
   */
  public DBException(String message, Throwable cause) {
    super(message, cause);
  }
}
