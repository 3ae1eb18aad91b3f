package ro.dalvetec.db.core;

/**
 * A {@link ro.dalvetec.db.common.DBOperationException} under the name the sessions declare.
 */
public class DBOperationException extends ro.dalvetec.db.common.DBOperationException {

  /**
   * Message and cause go unchanged to the common DBOperationException.
   */
  public DBOperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
