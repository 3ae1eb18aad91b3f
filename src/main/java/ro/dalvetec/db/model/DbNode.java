package ro.dalvetec.db.model;

import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.tree.TreeNode;

/**
 * A {@link DatabaseNode} whose session is a {@link Session} and whose actions are {@link Action}s.
 */
public abstract class DbNode extends DatabaseNode implements TreeNode {

  public DbNode(Session session) {
    super(session);
  }

  /**
   * The cast cannot fail, because the constructor accepts only a Session. The return type is
   * narrowed for callers.
   */
  @Override
  public Session getSession() {
    return (Session) super.getSession();
  }

  @Override
  public Action getAction(Class type) {
    return null;
  }

  @Override
  public Action getDoubleClickAction() {
    return null;
  }
}
