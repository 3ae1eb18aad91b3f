package ro.dalvetec.db;

/**
 * A grid's rows could not be read.
 */
public class DataModelException extends DBException {

  /**
   * A DBException, so handlers of DBException also catch grid failures.
   */
  public DataModelException(String message, Throwable cause) {
    super(message, cause);
  }
}
