package ro.dalvetec.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import ro.dalvetec.db.nxd.XmlSession;

/**
 * {@link SqlExecutor} under the names the obfuscated sessions use.
 */
public final class eb {

  private final SqlExecutor executor;

  private eb(SqlExecutor executor) {
    this.executor = executor;
  }

  public static eb c(String sql, XmlSession session, String[] parameters, String contextName) {
    return new eb(SqlExecutor.executeQuery(sql, session, parameters, contextName));
  }

  /**
   * @return The rows the query selects.
   */
  public ResultSet e() throws SQLException, z {
    try {
      return executor.execute();
    } catch (XmlModelException e) {
      throw e instanceof z ? (z) e : new z(e.getMessage(), e);
    }
  }
}
