package ro.dalvetec.db.actions;

/**
 * Key of the action that adds a schema document to an XML schema; performed through {@link #performAction()}.
 */
public interface AddNodeAction extends NodeAction {

  int getMnemonic();

  /**
   * @return Whether it was done.
   */
  boolean performAction();

  /**
   * Returns performAction's result boxed as a Boolean.
   */
  @Override
  default Object perform() {
    return performAction();
  }
}
