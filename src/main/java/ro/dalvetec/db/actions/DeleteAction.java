package ro.dalvetec.db.actions;

/**
 * Key of the action that deletes a node.
 */
public interface DeleteAction extends NodeAction {

  /**
   * Deletes, for the actions that tell the user of the outcome themselves.
   */
  default void execute() {
    throw new UnsupportedOperationException();
  }

  @Override
  default Object perform() throws Exception {
    execute();
    return null;
  }
}
