package ro.dalvetec.db.nxd.db2;

import java.util.List;

import ro.dalvetec.db.core.DBCoreException;
import ro.dalvetec.db.nodes.AbstractSchemaListNode;
import ro.dalvetec.db.nodes.NodeException;
import ro.dalvetec.db.nodes.NodeSession;

/**
 * Represents the node containing the list of schemas from an SQL catalog (database).
 *
 */
public class SchemaListNode extends AbstractSchemaListNode {

  /**
   * Constructor.
   *
   * @param parent The parent of this node.
   * @param catalogName The catalog name.
   * @param schemaName The schema name.
   */
  public SchemaListNode(NodeSession parent, String catalogName, String schemaName) {
    super(parent, catalogName, schemaName);
  }

  /**
   * Override the basic implementation in order to add the XSR for the schemas
   * that are not system schemas.
   *
   * @see ro.dalvetec.db.nodes.AbstractSchemaListNode#getInternalList(boolean)
   */
  @Override
  public List getInternalList(boolean tablesOnly) throws NodeException, DBCoreException {
    List res = super.getInternalList(tablesOnly);
    // Schemas whose names start with SYS, and the names NULLID and SQLJ, get no repository node.
    // The node is put at index 0 so it comes before the other children.
    if(!tablesOnly && !schemaName.startsWith("SYS") && !schemaName.equals("NULLID") && !schemaName.equals("SQLJ")) {
      XmlSchemasRepository xsrRepo = new XmlSchemasRepository(getSession(), schemaName);
      xsrRepo.setParent(this);
      res.add(0, xsrRepo);
    }
    return res;
  }
}
