package ro.dalvetec.db.model;

import ro.dalvetec.db.actions.NodeAction;

/**
 * A {@link DbNode} whose actions are {@link NodeAction}s.
 */
public abstract class TreeNode extends DbNode {

  public TreeNode(Session session) {
    super(session);
  }

  /**
   * Narrows the action type again; no action is offered unless a subclass overrides this.
   */
  @Override
  public NodeAction getAction(Class type) {
    return null;
  }

  @Override
  public NodeAction getDoubleClickAction() {
    return null;
  }
}
