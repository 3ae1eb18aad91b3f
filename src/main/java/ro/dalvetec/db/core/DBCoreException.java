package ro.dalvetec.db.core;

/**
 * {@link DbCoreException} under the name the older nodes use.
 */
public class DBCoreException extends DbCoreException {

  public DBCoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
