package ro.dalvetec.db.oracle;

import ro.dalvetec.db.nodes.DbConnection;

/**
 * A table of an Oracle connection's root: the XMLType-aware table node, under the names the connection trees
 * use.
 */
public class OracleTableNode extends ro.dalvetec.db.nxd.oracle.OracleTableNode {

  /**
   * Only forwards to the XMLType-aware table node and adds no behaviour of its own.
   */
  public OracleTableNode(DbConnection connection, String schema, String name) {
    super(connection, schema, name);
  }
}
