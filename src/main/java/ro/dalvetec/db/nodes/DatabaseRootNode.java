package ro.dalvetec.db.nodes;

import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.db.common.DatabaseException;
import ro.dalvetec.db.core.DbConnectionException;
import ro.dalvetec.db.nxd.oracle.OracleDatabaseNode;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.db.tree.Session;
import ro.dalvetec.db.tree.TableNode;

/**
 * The root of an Oracle connection's tree, named by the connection: the database node of the connection's current
 * schema, under the names the connection trees use. Its children are the schema's XML schema repository and its
 * tables, each made by {@link #createChild(TableInfo, String)}.
 */
public class DatabaseRootNode extends OracleDatabaseNode {

  public DatabaseRootNode(DbConnection connection, String name) {
    super(connection, name);
  }

  public DbConnection getConnection() {
    return (DbConnection) getSession();
  }

  /**
   * @return The connection's current schema, whose tables are listed.
   */
  @Override
  public String getDatabaseName() {
    try {
      // Asked of the connection on every call, so a change of the connection's schema shows at the
      // next listing.
      return getConnection().getJdbcConnection().getSchema();
    } catch (SQLException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * @return The schema the tables belong to.
   */
  public String getContext() {
    return getDatabaseName();
  }

  /**
   * Creates the node of one table.
   */
  protected DbNode createChild(TableInfo table, String name) {
    return (DbNode) super.createChildNode(getSession(), name);
  }

  @Override
  protected TableNode createChildNode(Session session, String tableName) {
    // Each table's descriptor has no catalog, and its schema is the connection's current schema.
    return (TableNode) createChild(new TableInfo(null, getDatabaseName(), tableName), tableName);
  }

  @Override
  public List getInternalList(boolean ignoreChildren) throws DbNodeException, DbConnectionException {
    try {
      return super.getInternalList(ignoreChildren);
    } catch (NodeException e) {
      // The cause must be a SQLException, or this cast throws ClassCastException.
      throw new DbNodeException((SQLException) e.getCause());
    } catch (DatabaseException e) {
      // Connection failures become DbConnectionException, carrying this node.
      throw new DbConnectionException(e, this);
    }
  }
}
