package ro.dalvetec.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ro.dalvetec.db.nxd.XmlDatabaseSession;

/**
 * Runs a query on a session's connection.
 */
public final class XQueryExecutor {

  private XQueryExecutor() {
  }

  /**
   * @param query The query, its parameters marked by '?'.
   * @param session The session.
   * @param params The parameters' values, in order.
   * @param table The table the query is about, can be <code>null</code> (not used).
   * @return The result, open; closing it closes the statement.
   */
  public static QueryResult execute(String query, XmlDatabaseSession session, String[] params, String table)
      throws SQLException {
    PreparedStatement statement = session.getJdbcConnection().prepareStatement(query);
    // The statement closes itself once the returned result set is closed, so callers close only
    // the result.
    statement.closeOnCompletion();
    // JDBC parameters count from 1, so params[0] fills the first '?'; a null params array throws
    // here.
    for (int i = 0; i < params.length; i++) {
      statement.setString(i + 1, params[i]);
    }
    return new QueryResult(statement.executeQuery(), session);
  }
}
