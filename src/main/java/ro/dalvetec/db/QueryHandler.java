package ro.dalvetec.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ro.dalvetec.db.session.DBSession;

/**
 * Runs one query on a session's connection and keeps its rows.
 */
public class QueryHandler {

  private final String query;

  private final String[] parameters;

  private final String context;

  private final ResultSet resultSet;

  private QueryHandler(String query, String[] parameters, String context, ResultSet resultSet) {
    this.query = query;
    this.parameters = parameters;
    this.context = context;
    this.resultSet = resultSet;
  }

  /**
   * Prepares the query, binds the parameters by position and runs it; the rows close the statement.
   *
   * @param query The query.
   * @param session The session.
   * @param parameters The values of the parameter markers, in order.
   * @param context The table the query reads, <code>null</code> for a query of the user's.
   */
  public static QueryHandler execute(String query, DBSession session, String[] parameters, String context)
      throws SQLException {
    // The statement belongs to this method until executeQuery returns its rows.
    PreparedStatement statement = session.getJdbcConnection().prepareStatement(query);
    try {
      // JDBC parameters are 1-based, so parameters[0] binds marker 1. Every value is bound as a
      // string.
      for (int i = 0; i < parameters.length; i++) {
        statement.setString(i + 1, parameters[i]);
      }
      // Once the rows are closed, the statement closes with them.
      statement.closeOnCompletion();
      return new QueryHandler(query, parameters, context, statement.executeQuery());
    } catch (SQLException e) {
      // No result set owns the statement yet, so it is closed here before rethrowing.
      statement.close();
      throw e;
    }
  }

  public ResultSet getResultSet() {
    return resultSet;
  }

  public String getQuery() {
    return query;
  }

  public String[] getParameters() {
    return parameters;
  }

  /**
   * @return <code>true</code> for a query of the user's, <code>false</code> for the rows of a table.
   */
  public boolean isGeneric() {
    return context == null;
  }
}
