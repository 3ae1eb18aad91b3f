package ro.dalvetec.db.actions;

import ro.dalvetec.db.model.DbNode;

/**
 * A {@link DefaultOpenAction} that is also a {@link NodeAction}, and that reports whether it opened.
 */
public abstract class OpenNodeAction extends DefaultOpenAction implements NodeAction {

  public OpenNodeAction(DbNode node, boolean readOnly) {
    super(node, readOnly);
  }

  /**
   * Narrows Action's Object result to Boolean: whether the node opened.
   */
  @Override
  public abstract Boolean perform();
}
