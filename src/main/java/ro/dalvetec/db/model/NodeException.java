package ro.dalvetec.db.model;

import java.sql.SQLException;


/**
 * The database refused to list a node's children.
 */
public class NodeException extends DatabaseException {

  public NodeException(SQLException cause, DatabaseNode node) {
    super(cause, node);
  }
}
