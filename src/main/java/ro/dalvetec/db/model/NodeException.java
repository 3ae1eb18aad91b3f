package ro.dalvetec.db.model;

import java.sql.SQLException;

/**
 * A {@link DatabaseException} under the name the XML schema nodes use.
 */
public class NodeException extends DatabaseException {

  /**
   * @param cause The database's error.
   * @param node The node whose children could not be listed.
   */
  public NodeException(SQLException cause, DatabaseNode node) {
    // Keeps the SQL error as cause and the node for getNode.
    super(cause, node);
  }
}
