package ro.dalvetec.db.nxd.db2;

import ro.dalvetec.db.nodes.AbstractCatalogNode;
import ro.dalvetec.db.nodes.AbstractSchemaListNode;
import ro.dalvetec.db.nodes.JdbcSession;
import ro.dalvetec.db.nodes.NodeSession;

/**
 * The database node.
 *
 */
public class CatalogNode extends AbstractCatalogNode {

  /**
   * Constructor.
   *
   * @param parent Session.
   * @param name Catalog name.
   */
  public CatalogNode(JdbcSession parent, String name) {
    super(parent, name);
  }

  /**
   * {@inheritDoc}
   * @see ro.dalvetec.db.nodes.AbstractCatalogNode#createSchemaListNode(ro.dalvetec.db.nodes.NodeSession, java.lang.String)
   */
  @Override
  protected AbstractSchemaListNode createSchemaListNode(NodeSession parent, String schemaName) {
    // The schema name passed to this method is given to SchemaListNode as its schema, and
    // the session's own catalog name is used as the catalog.
    AbstractSchemaListNode stp = new SchemaListNode(getSession(), getCatalogName(), schemaName);
    stp.setParent(this);
    return stp;
  }
}
