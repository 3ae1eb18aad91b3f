package ro.dalvetec.db.nodes;

import ro.dalvetec.db.model.DatabaseException;

/**
 * A node failed to read its children from the database.
 */
public class NodeException extends DatabaseException {

  public NodeException(Throwable cause, ContainerNode node) {
    super(cause, node);
  }
}
