package ro.dalvetec.db.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A schema of the database: one child a table, whose node builds the table's query.
 */
public abstract class TableModelFactory extends DatabaseNode {

  private final String catalog;

  private final String schema;

  /**
   * @param context The session.
   * @param catalog The catalog, "" or <code>null</code> for none.
   * @param schema The schema.
   */
  public TableModelFactory(DataSourceContext context, String catalog, String schema) {
    super(context);
    this.catalog = catalog;
    this.schema = schema;
  }

  @Override
  public String getName() {
    return schema;
  }

  /**
   * @return The node of one table.
   */
  protected abstract TableModel createTableModel(DataSourceContext context, String catalog, String schema,
      String table, String alias);

  @Override
  public List getInternalList(boolean refresh) throws DatabaseException {
    List list = new ArrayList();
    try (ResultSet tables = ((JdbcSession) getSession()).getJdbcConnection().getMetaData().getTables(
        catalog == null || catalog.isEmpty() ? null : catalog, schema, "%", new String[] {"TABLE", "VIEW"})) {
      while (tables.next()) {
        // The catalog is passed as given, since TableModel turns an empty one into null itself;
        // the alias is always null.
        TableModel table = createTableModel((DataSourceContext) getSession(), catalog, schema,
            tables.getString("TABLE_NAME"), null);
        // The parent is set here so each table node can reach its schema node.
        table.setParent(this);
        list.add(table);
      }
    } catch (SQLException e) {
      throw new DatabaseException(e, this);
    }
    return list;
  }
}
