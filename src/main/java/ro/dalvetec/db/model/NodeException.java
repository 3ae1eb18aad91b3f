package ro.dalvetec.db.model;

import java.sql.SQLException;

import ro.dalvetec.db.core.DatabaseException;

/**
 * The database refused to list a node's children.
 */
public class NodeException extends DatabaseException {

  /**
   * @param cause The database's error.
   * @param node The node.
   */
  public NodeException(SQLException cause, DbNode node) {
    super(node.getName() + ": " + cause.getMessage(), cause);
  }
}
