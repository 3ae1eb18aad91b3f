/*
 * Lists a schema's tables and views as leaf TableNode children, found through the JDBC metadata of
 * the session's connection, with the catalog and schema given to the constructor narrowing the
 * search.
 */
package ro.dalvetec.db.nodes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.core.DBCoreException;

/**
 * One schema of a catalog: its children are its tables.
 */
public abstract class AbstractSchemaListNode extends ContainerNode {

  private final String catalogName;

  /**
   * The schema.
   */
  protected final String schemaName;

  /**
   * @param session The session.
   * @param catalogName The catalog, "" for the connection's.
   * @param schemaName The schema.
   */
  protected AbstractSchemaListNode(NodeSession session, String catalogName, String schemaName) {
    super(session);
    this.catalogName = catalogName;
    this.schemaName = schemaName;
  }

  @Override
  public String getName() {
    return schemaName;
  }

  @Override
  public List getInternalList(boolean tablesOnly) throws NodeException, DBCoreException {
    List tables = new ArrayList();
    Connection connection = ((JdbcSession) getSession()).getJdbcConnection();
    // The pattern "%" matches every table name, and only rows of type TABLE or VIEW come back; an
    // empty catalog becomes null, so the catalog does not narrow the search.
    try (ResultSet rs = connection.getMetaData().getTables(
        catalogName.isEmpty() ? null : catalogName, schemaName, "%", new String[] {"TABLE", "VIEW"})) {
      while (rs.next()) {
        tables.add(new TableNode(getSession(), rs.getString("TABLE_NAME")));
      }
    } catch (SQLException e) {
      throw new NodeException(e, this);
    }
    return tables;
  }

  /**
   * A table: a leaf.
   */
  static class TableNode extends ContainerNode {

    private final String name;

    TableNode(NodeSession session, String name) {
      super(session);
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public List getInternalList(boolean showHidden) {
      // This list is always empty and allowsChildren returns false, so a table is a leaf and
      // listing it makes no database call.
      return new ArrayList();
    }

    @Override
    public boolean allowsChildren() {
      return false;
    }
  }
}
