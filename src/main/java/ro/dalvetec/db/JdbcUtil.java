package ro.dalvetec.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC helpers.
 */
public final class JdbcUtil {

  private JdbcUtil() {
  }

  /**
   * Closes a statement, quietly; <code>null</code> is accepted.
   *
   * @param statement The statement.
   */
  public static void closeStatement(Statement statement) {
    // Same as close(Statement).
    close(statement);
  }

  /**
   * A null statement is ignored, and a failure to close is never reported.
   */
  public static void close(Statement statement) {
    if (statement != null) {
      try {
        statement.close();
      } catch (SQLException e) {
        // Nothing to do: the statement is given up.
      }
    }
  }

  public static void closeResultSet(ResultSet resultSet) {
    // Same as close(ResultSet).
    close(resultSet);
  }

  /**
   * Closes a result set, quietly; <code>null</code> is accepted.
   */
  public static void close(java.sql.ResultSet resultSet) {
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (SQLException e) {
        // Nothing to do: the result set is given up.
      }
    }
  }
}
