package ro.dalvetec.db.model;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.PathUtils;

/**
 * A table of the database: it builds the query that selects its rows.
 */
public abstract class TableModel extends DatabaseNode {

  private final String catalog;

  private final String schema;

  private final String table;

  /**
   * @param context The session.
   * @param catalog The catalog, "" or <code>null</code> for none.
   * @param schema The schema.
   * @param table The table.
   * @param alias The alias of the table in the query, <code>null</code> for none.
   */
  public TableModel(DataSourceContext context, String catalog, String schema, String table, String alias) {
    super(context);
    // An empty catalog is stored as null, which JDBC metadata calls take as not narrowing by
    // catalog.
    this.catalog = catalog == null || catalog.isEmpty() ? null : catalog;
    this.schema = schema;
    this.table = table;
  }

  @Override
  public String getName() {
    return table;
  }

  @Override
  public boolean allowsChildren() {
    return false;
  }

  @Override
  public List getInternalList(boolean refresh) {
    return new ArrayList();
  }

  public String getCatalogName() {
    return catalog;
  }

  public String getSchemaName() {
    return schema;
  }

  public String getTableName() {
    return table;
  }

  /**
   * @return The path of the table: <code>schema/table</code>.
   */
  public String getXPathExpression() {
    // The catalog is left out of the path; e.g. schema HR and table EMP give HR/EMP.
    return schema + "/" + table;
  }

  /**
   * @return <code>SELECT</code> the column list <code>FROM</code> the quoted table name.
   */
  public String buildSelectQuery(boolean isForTextEditor, boolean excludeRowId) {
    // Reads the column list from the database on every call, and throws IllegalStateException when
    // the table has no columns.
    return "SELECT " + getColumnList() + " FROM " + PathUtils.resolveUpdateKey(schema, catalog, table, 0);
  }

  /**
   * @return The expressions of the columns, in the table's order, comma separated.
   */
  protected String getColumnList() {
    StringBuilder list = new StringBuilder();
    try {
      DatabaseMetaData meta = ((JdbcSession) getSession()).getJdbcConnection().getMetaData();
      try (ResultSet columns = meta.getColumns(catalog, schema, table, "%")) {
        // index starts at 1 and counts the rows read, so only the first column gets no leading
        // comma, e.g. a,b,c.
        for (int index = 1; columns.next(); index++) {
          ColumnInfo column = new ColumnInfo(columns.getString("COLUMN_NAME"), columns.getString("TYPE_NAME"));
          list.append(index > 1 ? "," : "").append(buildColumnExpression(column, index, meta));
        }
      }
    } catch (SQLException e) {
      // Unchecked, so query builders need no throws clause; the SQL error stays as the cause.
      throw new IllegalStateException(e.getMessage(), e);
    }
    // An empty list would give invalid SQL such as SELECT  FROM t, so it fails here.
    if (list.length() == 0) {
      throw new IllegalStateException("No columns: " + table);
    }
    return list.toString();
  }

  /**
   * @param index The column's place in the row, from 1.
   * @return The column's expression in the select list: its quoted name.
   */
  protected String buildColumnExpression(ColumnInfo columnInfo, int index, DatabaseMetaData dbMeta)
      throws SQLException {
    return PathUtils.quoteName(columnInfo.getColumnName(), dbMeta);
  }

  /**
   * @return The indexes of the xml columns in the last query built, <code>null</code> when not known.
   */
  public List<Integer> getXmlColumnIndexes() {
    return null;
  }

  /**
   * @return The query of the table as the SQL editor shows it.
   */
  public String getTableQuery() {
    return "SELECT " + getColumnList() + " FROM " + PathUtils.resolveUpdateKey(schema, catalog, table, 0);
  }

  /**
   * @return The query that browses the table's rows.
   */
  public String getBrowseQuery() {
    return getTableQuery();
  }
}
