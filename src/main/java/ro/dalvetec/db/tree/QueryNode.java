package ro.dalvetec.db.tree;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.db.model.ColumnInfo;
import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.model.TableModel;

/**
 * A {@link TableModel} under the names the JDBC trees use: it builds the SELECT of one table.
 */
public class QueryNode extends TableModel {

  public QueryNode(Session session, String catalog, String schema, String table, String alias) {
    // The session must also be a DataSourceContext, or the cast fails.
    super((DataSourceContext) session, catalog, schema, table, alias);
  }

  /**
   * @param formatted <code>true</code> for the text editor.
   * @param excludeRowId <code>true</code> for the query without the row identifiers.
   * @return The query.
   */
  public String getQuery(boolean formatted, boolean excludeRowId) {
    // Each overridden base method forwards to a method with the tree name, which calls super.
    // Calling super here keeps the pair from looping, and a subclass overriding getQuery changes
    // what buildSelectQuery returns.
    return super.buildSelectQuery(formatted, excludeRowId);
  }

  @Override
  public String buildSelectQuery(boolean isForTextEditor, boolean excludeRowId) {
    return getQuery(isForTextEditor, excludeRowId);
  }

  @Override
  protected String getColumnList() {
    return getSelectColumns();
  }

  /**
   * @return The expressions of the columns, each built by
   *         {@link #getColumnExpression(ColumnNode, int, DatabaseMetaData)}; the first column is 1.
   */
  protected String getSelectColumns() {
    return super.getColumnList();
  }

  @Override
  protected String buildColumnExpression(ColumnInfo column, int index, DatabaseMetaData metaData)
      throws SQLException {
    // Each column is wrapped in a new ColumnNode carrying only its name and type.
    return getColumnExpression(new ColumnNode(column.getColumnName(), column.getTypeName()), index, metaData);
  }

  protected String getColumnExpression(ColumnNode column, int index, DatabaseMetaData metaData) throws SQLException {
    return super.buildColumnExpression(column, index, metaData);
  }

  /**
   * @return The query with the columns as they are stored.
   */
  public String getPlainQuery() {
    // Calls super for the same reason as getQuery: getTableQuery forwards here.
    return super.getTableQuery();
  }

  @Override
  public String getTableQuery() {
    return getPlainQuery();
  }

  /**
   * @return The query of the browse view.
   */
  public String getSimpleQuery() {
    // Calls super for the same reason as getQuery: getBrowseQuery forwards here.
    return super.getBrowseQuery();
  }

  @Override
  public String getBrowseQuery() {
    return getSimpleQuery();
  }

  /**
   * @return The indexes of the XML columns of the last query built.
   */
  public List getXmlColumns() {
    return getXmlColumnIndexes();
  }
}
