package ro.dalvetec.db.model;

import ro.dalvetec.db.actions.NodeAction;

/**
 * A {@link DbNode} whose actions are {@link NodeAction}s and whose place among its siblings can be set.
 */
public abstract class TreeNode extends DbNode {

  public TreeNode(Session session) {
    super(session);
  }

  @Override
  public NodeAction getAction(Class type) {
    return null;
  }

  @Override
  public NodeAction getDoubleClickAction() {
    return null;
  }

  /**
   * @return Negative to come before the siblings sorted by name, 0 to be sorted with them.
   */
  protected int getSortOrder() {
    return 0;
  }
}
