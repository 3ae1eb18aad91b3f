package ro.dalvetec.db.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.nodes.DatabaseRootNode;
import ro.dalvetec.db.nodes.DbConnection;
import ro.dalvetec.db.nodes.DbNode;
import ro.dalvetec.db.nodes.DbNodeException;

/**
 * The "Views" folder of an Oracle connection's root: the views of the root's schema, each opening as a table.
 */
public class OracleViewNode extends DbNode {

  public OracleViewNode(DbConnection connection) {
    super(connection);
  }

  public String getName() {
    return "Views";
  }

  public List getInternalList(boolean tablesOnly) throws DbNodeException {
    List views = new ArrayList();
    for (String name : listNames(this, "SELECT VIEW_NAME FROM ALL_VIEWS WHERE OWNER = ? ORDER BY VIEW_NAME")) {
      // Views open as table nodes, so they get the same XMLType-aware handling as tables.
      OracleTableNode view = new OracleTableNode((DbConnection) getSession(), schema(this), name);
      view.setParent(this);
      views.add(view);
    }
    return views;
  }

  /**
   * @return The schema of the folder's root.
   */
  static String schema(DbNode folder) {
    // The folder's parent must be a DatabaseRootNode, or the cast throws ClassCastException. Its
    // context is used as the schema name.
    return ((DatabaseRootNode) folder.getParent()).getContext();
  }

  /**
   * @return The names the query selects for the folder's schema.
   */
  static List<String> listNames(DbNode folder, String query) throws DbNodeException {
    List<String> names = new ArrayList<>();
    // The query must have exactly one placeholder, which is bound to the schema. The statement and
    // result set are closed even when reading fails.
    try (PreparedStatement statement = ((DbConnection) folder.getSession()).getJdbcConnection().prepareStatement(query)) {
      statement.setString(1, schema(folder));
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          names.add(rs.getString(1));
        }
      }
    } catch (SQLException e) {
      // Every SQL failure reaches callers as a DbNodeException.
      throw new DbNodeException(e);
    }
    return names;
  }
}
