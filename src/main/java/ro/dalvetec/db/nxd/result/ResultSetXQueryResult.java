package ro.dalvetec.db.nxd.result;

import java.sql.ResultSet;
import java.sql.SQLException;

import ro.dalvetec.db.nxd.query.QueryException;
import ro.dalvetec.db.nxd.query.ResultItem;

/**
 * A query result read from a JDBC result set, one item a row; closes the result set once read.
 */
public abstract class ResultSetXQueryResult extends XQueryResult {

  private final ResultSet resultSet;

  private Boolean hasNext;

  public ResultSetXQueryResult(ResultSet resultSet) {
    this.resultSet = resultSet;
  }

  /**
   * @return The item of the current row.
   */
  public abstract String readValue(ResultSet resultSet) throws SQLException;

  @Override
  public boolean hasNext() throws QueryException {
    try {
      if (hasNext == null) {
        hasNext = resultSet.next();
        if (!hasNext) {
          resultSet.close();
        }
      }
      return hasNext;
    } catch (SQLException e) {
      throw new QueryException(e);
    }
  }

  @Override
  public ResultItem next() throws QueryException {
    hasNext();
    hasNext = null;
    try {
      String value = readValue(resultSet);
      return () -> value;
    } catch (SQLException e) {
      throw new QueryException(e);
    }
  }
}
