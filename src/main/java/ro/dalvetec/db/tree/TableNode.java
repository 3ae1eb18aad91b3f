package ro.dalvetec.db.tree;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.nodes.DbNode;

/**
 * A table of a database node; its rows open as a grid through its query.
 */
public class TableNode extends DbNode {

  private final String databaseName;

  private final String tableName;

  public TableNode(Session session, String databaseName, String tableName) {
    super(session);
    this.databaseName = databaseName;
    this.tableName = tableName;
  }

  public String getName() {
    return tableName;
  }

  public List getInternalList(boolean tablesOnly) {
    return new ArrayList();
  }

  public boolean allowsChildren() {
    return false;
  }

  /**
   * @return The query that selects the table's rows.
   */
  public QueryNode getQueryNode() {
    // The database name is passed as the schema, with no catalog or alias. A new query builder is
    // made on every call.
    return createQueryNode(getSession(), null, databaseName, tableName, null);
  }

  /**
   * Creates the builder of the table's query.
   */
  protected QueryNode createQueryNode(Session session, String catalog, String schema, String table, String alias) {
    // Subclasses can override this to supply their own QueryNode subclass.
    return new QueryNode(session, catalog, schema, table, alias);
  }
}
