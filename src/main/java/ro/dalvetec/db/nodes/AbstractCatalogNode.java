/*
 * Lists one catalog's schemas as child nodes: getInternalList asks the JDBC metadata for the
 * schemas of catalogName and hands each name to the subclass's createSchemaListNode.
 */
package ro.dalvetec.db.nodes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A database (catalog): its children are its schemas.
 */
public abstract class AbstractCatalogNode extends ContainerNode {

  private final String catalogName;

  protected AbstractCatalogNode(JdbcSession session, String name) {
    super(session);
    this.catalogName = name;
  }

  public String getCatalogName() {
    return catalogName;
  }

  @Override
  public String getName() {
    return catalogName;
  }

  /**
   * Creates the node of one schema.
   *
   * @param parent The session.
   * @param schemaName The schema's name.
   */
  protected abstract AbstractSchemaListNode createSchemaListNode(NodeSession parent, String schemaName);

  @Override
  public List getInternalList(boolean showHidden) throws NodeException {
    List schemas = new ArrayList();
    // The session must be a JdbcSession, or this cast fails.
    Connection connection = ((JdbcSession) getSession()).getJdbcConnection();
    // An empty catalog name is passed as null, which JDBC reads as no catalog filter: "" lists the
    // schemas of every catalog, while "SALES" lists only that catalog's.
    try (ResultSet rs = connection.getMetaData().getSchemas(catalogName.isEmpty() ? null : catalogName, null)) {
      while (rs.next()) {
        schemas.add(createSchemaListNode(getSession(), rs.getString("TABLE_SCHEM")));
      }
    } catch (SQLException e) {
      throw new NodeException(e, this);
    }
    return schemas;
  }
}
