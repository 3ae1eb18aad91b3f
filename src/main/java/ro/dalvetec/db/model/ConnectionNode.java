/*
 * Builds the top level of a JDBC connection's tree: getInternalList reads every schema from the
 * connection's metadata and passes each name to the subclass's createItem, one child per schema.
 */
package ro.dalvetec.db.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.core.ConnectionException;

/**
 * The root of a JDBC connection's tree: one child a schema of the database.
 */
public abstract class ConnectionNode extends DatabaseNode {

  private final String name;

  public ConnectionNode(JdbcDatabaseConnection connection, String name) {
    super(connection);
    this.name = name;
  }

  public JdbcDatabaseConnection getDatabaseConnection() {
    return (JdbcDatabaseConnection) getSession();
  }

  public String getNodeName() {
    return name;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * @return The node of one schema.
   */
  protected abstract DatabaseNode createItem(DatabaseConnection manager, String name);

  @Override
  public List getInternalList(boolean filter) throws DatabaseException, ConnectionException {
    Connection connection = getDatabaseConnection().getJdbcConnection();
    // A missing connection fails as ConnectionException before any metadata call.
    if (connection == null) {
      throw new ConnectionException("Not connected", null);
    }
    List list = new ArrayList();
    // The result set closes even when createItem throws, and the children keep the driver's row
    // order.
    try (ResultSet schemas = connection.getMetaData().getSchemas()) {
      while (schemas.next()) {
        list.add(createItem(getDatabaseConnection(), schemas.getString("TABLE_SCHEM")));
      }
    } catch (SQLException e) {
      // SQL errors carry this node, so callers can see which listing failed.
      throw new DatabaseException(e, this);
    }
    return list;
  }
}
