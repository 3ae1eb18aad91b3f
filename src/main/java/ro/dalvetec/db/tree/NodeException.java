package ro.dalvetec.db.tree;

import java.sql.SQLException;

import ro.dalvetec.db.model.DatabaseNode;

/**
 * A {@link ro.dalvetec.db.model.NodeException} under the name the JDBC trees use.
 */
public class NodeException extends ro.dalvetec.db.model.NodeException {

  public NodeException(SQLException cause) {
    super(cause, null);
  }

  public NodeException(SQLException cause, DatabaseNode node) {
    super(cause, node);
  }
}
