package ro.dalvetec.db.nxd.result;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A {@link ro.dalvetec.db.nxd.results.ResultSetXQueryResult} whose items are read by {@link #readValue}.
 */
public abstract class ResultSetXQueryResult extends ro.dalvetec.db.nxd.results.ResultSetXQueryResult
    implements XQueryResult {

  public ResultSetXQueryResult(ResultSet resultSet) {
    super(resultSet);
  }

  /**
   * @return The item of the current row.
   */
  public abstract String readValue(ResultSet resultSet) throws SQLException;

  /**
   * Routes the inherited nextItem through readValue, so the subclass, not the first column's
   * string, decides each row's text.
   */
  @Override
  public String getItemValue(ResultSet resultSet) throws SQLException {
    return readValue(resultSet);
  }
}
