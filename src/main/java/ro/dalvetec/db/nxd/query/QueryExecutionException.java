package ro.dalvetec.db.nxd.query;

/**
 * A query could not be run or its result not be read.
 */
public class QueryExecutionException extends Exception {

  public QueryExecutionException(Throwable cause) {
    super(cause.getMessage(), cause);
  }

  /**
   * @return The database's exception.
   */
  public Exception getCauseException() {
    // If the cause is an Error rather than an Exception, this exception itself is returned.
    return getCause() instanceof Exception ? (Exception) getCause() : this;
  }
}
