/*
 * Lists the tables of one catalog and schema through the JDBC metadata as plain leaf nodes with a
 * table icon; the parent given only supplies the session and is not stored.
 */
package ro.dalvetec.db.tree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.core.DBException;
import ro.dalvetec.db.model.DbNode;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.model.TreeNode;

/**
 * The node of one schema of one database; its children are the schema's tables.
 */
public class SchemaFolder extends TreeNode {

  /**
   * Passed as the catalog of the table search.
   */
  protected final String databaseName;

  /**
   * Both the node's name and the schema of the table search.
   */
  protected final String schemaName;

  /**
   * @param parent The node, or the session, it is created under.
   * @param databaseName The database (catalog).
   * @param schemaName The schema.
   */
  public SchemaFolder(ro.dalvetec.db.tree.TreeNode parent, String databaseName, String schemaName) {
    super(parent.getSession());
    this.databaseName = databaseName;
    this.schemaName = schemaName;
  }

  @Override
  public String getName() {
    return schemaName;
  }

  @Override
  public String getIconID() {
    return "schema";
  }

  @Override
  public List getInternalList(boolean tablesOnly) throws NodeException, DBException {
    List tables = new ArrayList();
    // Only type TABLE is asked for, and each call queries anew whatever tablesOnly says; the
    // result set is closed on leaving.
    try (ResultSet rs = ((JdbcSession) getSession()).getJdbcConnection().getMetaData()
        .getTables(databaseName, schemaName, "%", new String[] {"TABLE"})) {
      while (rs.next()) {
        String table = rs.getString("TABLE_NAME");
        // Each table becomes an anonymous leaf: it reports no children and does not allow any.
        tables.add(new DbNode(getSession()) {
          @Override
          public String getName() {
            return table;
          }

          @Override
          public String getIconID() {
            return "table";
          }

          @Override
          public List getInternalList(boolean refresh) {
            return new ArrayList();
          }

          @Override
          public boolean allowsChildren() {
            return false;
          }
        });
      }
    } catch (SQLException e) {
      // A SQL error is wrapped together with this node.
      throw new NodeException(e, this);
    }
    return tables;
  }
}
