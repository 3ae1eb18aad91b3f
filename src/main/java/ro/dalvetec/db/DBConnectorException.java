package ro.dalvetec.db;

/**
 * A {@link DBException} under the name the XML database sessions use: the connector could not do what was asked.
 */
public class DBConnectorException extends DBException {

  public DBConnectorException(Throwable cause) {
    // The message is the cause's; a null cause throws NullPointerException.
    super(cause.getMessage(), cause);
  }
}
