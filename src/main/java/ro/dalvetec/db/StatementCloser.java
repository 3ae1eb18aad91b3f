package ro.dalvetec.db;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes statements.
 */
public final class StatementCloser {

  private StatementCloser() {
  }

  /**
   * Closes a statement, if any, ignoring a failure to close it.
   */
  public static void close(Statement statement) {
    // Null is accepted, so callers can pass a statement that was never created.
    if (statement != null) {
      try {
        statement.close();
      } catch (SQLException e) {
        // Closed anyway.
      }
    }
  }
}
