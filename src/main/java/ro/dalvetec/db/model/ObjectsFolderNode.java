package ro.dalvetec.db.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The folder of one catalog's schemas: one child node a schema.
 */
public abstract class ObjectsFolderNode extends TreeNode {

  private final String folderName;

  /**
   * @param session The session.
   * @param folderName The catalog.
   */
  public ObjectsFolderNode(JdbcSession session, String folderName) {
    super(session);
    this.folderName = folderName;
  }

  public String getFolderName() {
    return folderName;
  }

  @Override
  public String getName() {
    return folderName;
  }

  @Override
  public String getIconID() {
    return "database";
  }

  /**
   * @return The node of one schema.
   */
  protected abstract TreeNode createNode(Session session, String objectName);

  /**
   * @return The names in the order they are shown: sorted, ignoring case.
   */
  protected List sortNames(List names) {
    // Sorts in place and returns the same list; override to change the order shown.
    names.sort(String.CASE_INSENSITIVE_ORDER);
    return names;
  }

  @Override
  public List getInternalList(boolean refresh) throws NodeException {
    List<String> names = new ArrayList<>();
    // Only the schemas of this catalog are read, and the result set is closed even when reading
    // fails.
    try (ResultSet schemas = ((JdbcSession) getSession()).getJdbcConnection().getMetaData()
        .getSchemas(folderName, null)) {
      while (schemas.next()) {
        names.add(schemas.getString("TABLE_SCHEM"));
      }
    } catch (SQLException e) {
      throw new NodeException(e, this);
    }
    // All names are read and sorted before any node is made, so createNode is called in display
    // order.
    List children = new ArrayList();
    for (Object name : sortNames(names)) {
      children.add(createNode(getSession(), (String) name));
    }
    return children;
  }
}
