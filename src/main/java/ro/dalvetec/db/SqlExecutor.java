package ro.dalvetec.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ro.dalvetec.db.nxd.XmlSession;

/**
 * Runs a query of a session on its connection.
 */
public class SqlExecutor {

  private final String sql;

  private final XmlSession session;

  private final String[] parameters;

  private final String contextName;

  private SqlExecutor(String sql, XmlSession session, String[] parameters, String contextName) {
    this.sql = sql;
    this.session = session;
    this.parameters = parameters;
    this.contextName = contextName;
  }

  /**
   * @param parameters The values of the query's parameters, in order.
   * @param contextName The name of what runs the query, for the messages.
   */
  public static SqlExecutor executeQuery(String sql, XmlSession session, String[] parameters, String contextName) {
    return new SqlExecutor(sql, session, parameters, contextName);
  }

  /**
   * @return The rows; they close their statement.
   * @throws XmlModelException When the session has no connection.
   */
  public ResultSet execute() throws SQLException, XmlModelException {
    Connection connection = session.getJdbcConnection();
    // This is checked before preparing, so an unconnected session gives XmlModelException rather
    // than a NullPointerException.
    if (connection == null) {
      throw new XmlModelException("Not connected: " + contextName, null);
    }
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; i < parameters.length; i++) {
      // JDBC parameters are 1-based, and every value is bound as a string.
      statement.setString(i + 1, parameters[i]);
    }
    // Closing the returned rows closes the statement too.
    statement.closeOnCompletion();
    return statement.executeQuery();
  }
}
