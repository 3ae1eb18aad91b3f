package ro.dalvetec.db.nxd.query;

/**
 * A {@link QueryExecutionException} under the name the result readers throw.
 */
public class QueryException extends QueryExecutionException {

  /**
   * The message comes from the cause, through the superclass constructor.
   */
  public QueryException(Throwable cause) {
    super(cause);
  }
}
