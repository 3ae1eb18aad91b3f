package ro.dalvetec.db.nodes;

import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;

/**
 * A node failed to read its children from the database.
 */
public class NodeException extends DatabaseException {

  /**
   * The cause and node go to the model's DatabaseException; the node may be null.
   */
  public NodeException(Throwable cause, DatabaseNode node) {
    super(cause, node);
  }
}
