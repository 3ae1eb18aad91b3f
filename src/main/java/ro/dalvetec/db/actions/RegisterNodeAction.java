package ro.dalvetec.db.actions;

/**
 * Key of the action that registers an XML schema; performed through {@link #performAction()}.
 */
public interface RegisterNodeAction extends NodeAction {

  int getMnemonic();

  /**
   * @return Whether it was done.
   */
  boolean performAction();

  @Override
  default Object perform() {
    // Returns performAction's result boxed as a Boolean.
    return performAction();
  }
}
