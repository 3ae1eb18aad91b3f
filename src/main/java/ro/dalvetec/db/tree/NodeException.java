package ro.dalvetec.db.tree;

import java.sql.SQLException;

import ro.dalvetec.db.model.DatabaseNode;

/**
 * A {@link ro.dalvetec.db.nodes.NodeException} under the name the code of <code>ro.dalvetec.db.nxd.oracle</code> and
 * <code>ro.dalvetec.db.sqlserver</code> uses.
 */
public class NodeException extends ro.dalvetec.db.nodes.NodeException {

  public NodeException(SQLException cause) {
    // This constructor attaches no node. Only the cause is passed on.
    super(cause, null);
  }

  public NodeException(SQLException cause, DatabaseNode node) {
    super(cause, node);
  }
}
