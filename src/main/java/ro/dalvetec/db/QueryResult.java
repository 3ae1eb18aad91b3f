package ro.dalvetec.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import ro.dalvetec.db.connection.ConnectionHolder;
import ro.dalvetec.db.session.DBSession;

/**
 * The rows a query just selected, with the session that ran it.
 */
public class QueryResult {

  private final ResultSet resultSet;

  private final DBSession session;

  public QueryResult(ResultSet resultSet, DBSession session) {
    this.resultSet = resultSet;
    this.session = session;
  }

  /**
   * @return The rows.
   */
  public ResultSet getResultSet() {
    return resultSet;
  }

  /**
   * @return The value of a column of the current row: xml as text, others as the driver gives them.
   */
  public Object readValue(int column, int sqlType) throws SQLException {
    // XML is read as text so callers get a string rather than an SQLXML handle.
    return sqlType == Types.SQLXML ? resultSet.getString(column) : resultSet.getObject(column);
  }

  /**
   * @return The session that ran the query, as the type the caller takes.
   */
  @SuppressWarnings("unchecked")
  public <S extends DBSession> S getSession() {
    // The cast is unchecked. A caller that assigns the result to the wrong session type gets a
    // ClassCastException.
    return (S) session;
  }

  /**
   * @return The holder of the connection that ran the query.
   */
  @SuppressWarnings("unchecked")
  public <H extends ConnectionHolder> H getConnectionHolder() {
    // This throws ClassCastException unless the session object is also a ConnectionHolder.
    return (H) session;
  }
}
