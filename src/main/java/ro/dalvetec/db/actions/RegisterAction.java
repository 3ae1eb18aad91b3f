package ro.dalvetec.db.actions;

/**
 * Key of the action that registers an XML schema.
 */
public interface RegisterAction extends NodeAction {

  /**
   * Performs the action; its outcome reaches the user as messages.
   */
  void execute();

  @Override
  default Object perform() throws Exception {
    // execute must run before wasExecuted, which reports on that run.
    execute();
    return wasExecuted();
  }

  /**
   * @return <code>true</code> once the last run registered the schema.
   */
  boolean wasExecuted();
}
