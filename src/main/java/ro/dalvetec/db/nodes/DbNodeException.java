package ro.dalvetec.db.nodes;

import java.sql.SQLException;

import ro.dalvetec.db.tree.NodeException;

/**
 * A {@link NodeException} under the name the connection trees use.
 */
public class DbNodeException extends NodeException {

  /**
   * Only a SQLException can be the cause here.
   */
  public DbNodeException(SQLException cause) {
    super(cause);
  }
}
