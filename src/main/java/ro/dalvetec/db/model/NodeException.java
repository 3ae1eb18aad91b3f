package ro.dalvetec.db.model;

import java.sql.SQLException;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * The database refused to list a node's children.
 */
public class NodeException extends DBConnectorException {

  public NodeException(SQLException cause, DatabaseNode node) {
    super(cause, node);
  }
}
