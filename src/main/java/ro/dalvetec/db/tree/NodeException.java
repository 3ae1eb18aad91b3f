package ro.dalvetec.db.tree;

import java.sql.SQLException;

import ro.dalvetec.db.model.DbNode;

/**
 * A {@link ro.dalvetec.db.model.NodeException} under the name the older nodes use.
 */
public class NodeException extends ro.dalvetec.db.model.NodeException {

  public NodeException(SQLException cause, DbNode node) {
    super(cause, node);
  }
}
