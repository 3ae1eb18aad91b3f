package ro.dalvetec.db;

/**
 * A {@link ro.dalvetec.db.exceptions.DBConnectorException} under the name the JDBC sessions use.
 */
public class DBConnectorException extends ro.dalvetec.db.exceptions.DBConnectorException {

  public DBConnectorException(Throwable cause) {
    super(cause);
  }
}
