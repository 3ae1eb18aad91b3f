package ro.dalvetec.db.nodes;

import ro.dalvetec.db.tree.NodeException;

/**
 * A {@link NodeException} under the name the connection trees use.
 */
public class DbNodeException extends NodeException {

  public DbNodeException(Throwable cause) {
    super(cause);
  }
}
