package ro.dalvetec.db.core;

/**
 * The connection to the database is lost or was never made.
 */
public class ConnectionException extends DbCoreException {

  /**
   * Message and cause go unchanged to DbCoreException.
   */
  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
