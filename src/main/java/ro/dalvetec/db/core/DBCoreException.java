package ro.dalvetec.db.core;

/**
 * {@link DbCoreException} under the name the DB2 nodes (<code>ro.dalvetec.db.nxd.db2</code>) use.
 */
public class DBCoreException extends DbCoreException {

  /**
   * Message and cause go unchanged to DbCoreException.
   */
  public DBCoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
