package ro.dalvetec.db.actions;

import ro.dalvetec.db.model.TreeNode;

/**
 * An {@link OpenNodeAction} performed through {@link #performAction()}.
 */
public abstract class AbstractOpenAction extends OpenNodeAction {

  public AbstractOpenAction(TreeNode node, boolean editable) {
    super(node, editable);
  }

  /**
   * @return Whether the document was opened.
   */
  public abstract boolean performAction();

  /**
   * Narrows the return to Boolean; performAction's primitive result is boxed.
   */
  @Override
  public Boolean perform() {
    return performAction();
  }
}
