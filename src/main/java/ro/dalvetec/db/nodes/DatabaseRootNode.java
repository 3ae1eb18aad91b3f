package ro.dalvetec.db.nodes;

import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.db.common.DatabaseException;

import ro.dalvetec.db.core.DbConnectionException;
import ro.dalvetec.db.tree.DatabaseNode;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.db.tree.Session;
import ro.dalvetec.db.tree.TableNode;

/**
 * The root of a connection's tree: a {@link DatabaseNode} of the connection's schema, under the names the
 * connection trees use.
 */
public class DatabaseRootNode extends DatabaseNode {

  public DatabaseRootNode(DbConnection connection, String name) {
    super(connection, name);
  }

  public DbConnection getConnection() {
    return (DbConnection) getSession();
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
    return super.createChildNode(getSession(), name);
  }

  @Override
  protected TableNode createChildNode(Session session, String tableName) {
    return (TableNode) createChild(new TableInfo(null, getDatabaseName(), tableName), tableName);
  }

  @Override
  public List getInternalList(boolean ignoreChildren) throws DbNodeException, DbConnectionException {
    try {
      return super.getInternalList(ignoreChildren);
    } catch (NodeException e) {
      throw new DbNodeException((SQLException) e.getCause());
    } catch (DatabaseException e) {
      throw new DbConnectionException(e, this);
    }
  }
}
