package ro.dalvetec.db.nxd.results;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query's result read from the rows of a result set: one item a row.
 */
public class ResultSetXQueryResult implements XQueryResult {

  private final ResultSet resultSet;

  public ResultSetXQueryResult(ResultSet resultSet) {
    this.resultSet = resultSet;
  }

  /**
   * @return The item of the current row.
   */
  public String getItemValue(ResultSet rs) throws SQLException {
    return rs.getString(1);
  }

  public String nextItem() throws SQLException {
    // Null marks the end; with the default getItemValue, a row whose first column is SQL NULL also
    // returns null.
    return resultSet.next() ? getItemValue(resultSet) : null;
  }

  public void close() throws SQLException {
    resultSet.close();
  }
}
