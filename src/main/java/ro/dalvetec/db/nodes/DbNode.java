package ro.dalvetec.db.nodes;

import ro.dalvetec.db.tree.BaseNode;
import ro.dalvetec.db.tree.Session;

/**
 * A {@link BaseNode} under the name the connection trees use.
 */
public abstract class DbNode extends BaseNode {

  /**
   * Adds nothing to BaseNode and only passes the session on.
   */
  public DbNode(Session session) {
    super(session);
  }
}
