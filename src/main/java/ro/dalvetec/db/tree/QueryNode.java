package ro.dalvetec.db.tree;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.TableDescriptor;

/**
 * Builds the SELECT of one table: <code>SELECT columns FROM table [alias]</code>, one expression a column.
 */
public class QueryNode extends TableDescriptor {

  private final Session session;

  private final String alias;

  public QueryNode(Session session, String catalog, String schema, String table, String alias) {
    super(catalog, schema, table);
    this.session = session;
    this.alias = alias;
  }

  /**
   * @param formatted <code>true</code> for one clause a line.
   * @param rowidOnly <code>true</code> for the query that keys the rows only (here, the same query).
   * @return The query.
   */
  public String getQuery(boolean formatted, boolean rowidOnly) {
    return "SELECT " + getSelectColumns() + (formatted ? "\n" : " ") + "FROM " + getTableReference();
  }

  /**
   * @return The expressions of the columns, in the table's order, each built by
   *         {@link #getColumnExpression(ColumnNode, int, DatabaseMetaData)}; the first column is 1.
   */
  protected String getSelectColumns() {
    StringBuilder columns = new StringBuilder();
    try {
      DatabaseMetaData metaData = ((JdbcSession) session).getJdbcConnection().getMetaData();
      try (ResultSet rs = metaData.getColumns(getCatalog(), getSchema(), getTableName(), "%")) {
        for (int index = 1; rs.next(); index++) {
          columns.append(index > 1 ? "," : "").append(
              getColumnExpression(new ColumnNode(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME")), index, metaData));
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return columns.length() == 0 ? "*" : columns.toString();
  }

  /**
   * @return The expression that selects a column.
   */
  protected String getColumnExpression(ColumnNode column, int index, DatabaseMetaData metaData) throws SQLException {
    return DbUtil.quoteIdentifier(column.getColumnName(), metaData);
  }

  /**
   * @return The query with the columns as they are stored.
   */
  public String getPlainQuery() {
    return getQuery(false, false);
  }

  /**
   * @return <code>SELECT * FROM table</code>.
   */
  public String getSimpleQuery() {
    return "SELECT * FROM " + getTableReference();
  }

  private String getTableReference() {
    try {
      String name = DbUtil.qualifyTableName(getCatalog(), getSchema(), getTableName(),
          ((JdbcSession) session).getJdbcConnection().getMetaData());
      return alias == null ? name : name + " " + alias;
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}
