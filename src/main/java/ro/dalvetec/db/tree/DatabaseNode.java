/*
 * Lists the tables of one schema through the JDBC metadata and turns each into a child table node
 * through an overridable factory; the node's name doubles as the schema.
 */
package ro.dalvetec.db.tree;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.common.DatabaseException;

/**
 * A database (schema) node: its children are the schema's tables.
 */
public class DatabaseNode extends BaseNode {

  private final String name;

  public DatabaseNode(JdbcSession session, String name) {
    super(session);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * @return The schema whose tables are listed.
   */
  public String getDatabaseName() {
    return name;
  }

  /**
   * Creates the node of one table.
   */
  protected TableNode createChildNode(Session session, String tableName) {
    // Passing the name as the schema keeps the table's query on the schema it was listed from.
    TableNode node = new TableNode(session, getDatabaseName(), tableName);
    node.setParent(this);
    return node;
  }

  public List getInternalList(boolean tablesOnly) throws NodeException, DatabaseException {
    List children = new ArrayList();
    Connection connection = ((JdbcSession) getSession()).getJdbcConnection();
    // A null catalog leaves catalogs out of the search, and only type TABLE is asked for, so views
    // are not listed.
    try (ResultSet tables = connection.getMetaData().getTables(null, getDatabaseName(), "%", new String[] {"TABLE"})) {
      while (tables.next()) {
        children.add(createChildNode(getSession(), tables.getString("TABLE_NAME")));
      }
    } catch (SQLException e) {
      throw new NodeException(e, this);
    }
    return children;
  }
}
