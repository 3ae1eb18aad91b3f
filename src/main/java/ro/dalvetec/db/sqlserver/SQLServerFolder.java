/*
 * Builds the databases level of a SQL Server tree by reading the catalogs from the JDBC metadata
 * and wrapping each in a schema folder whose parent is this node.
 */
package ro.dalvetec.db.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.tree.FolderNode;
import ro.dalvetec.db.tree.NodeException;

/**
 * The root of a SQL Server session's tree: one child a database, listing its schemas.
 */
public class SQLServerFolder extends FolderNode {

  public SQLServerFolder(SQLServerSession session, String name) {
    super(session, name);
  }

  @Override
  public List getInternalList(boolean refresh) throws NodeException {
    SQLServerSession session = (SQLServerSession) getSession();
    List databases = new ArrayList();
    // Every call reads the catalogs anew whatever refresh says; the result set is closed on
    // leaving, and a SQL error is wrapped together with this node.
    try (ResultSet catalogs = session.getJdbcConnection().getMetaData().getCatalogs()) {
      while (catalogs.next()) {
        SqlServerSchemaFolder database = new SqlServerSchemaFolder(session, catalogs.getString("TABLE_CAT"));
        database.setParent(this);
        databases.add(database);
      }
    } catch (SQLException e) {
      throw new NodeException(e, this);
    }
    return databases;
  }
}
