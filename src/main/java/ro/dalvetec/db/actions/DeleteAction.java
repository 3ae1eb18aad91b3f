package ro.dalvetec.db.actions;

/**
 * Key of the action that deletes a node.
 */
public interface DeleteAction extends NodeAction {

  /**
   * Deletes, for the actions that tell the user of the outcome themselves.
   */
  default void execute() {
    // An implementation must override this, or perform fails with UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  /**
   * @return <code>true</code> once the last {@link #execute()} deleted the node.
   */
  default boolean isDeleted() {
    return false;
  }

  /**
   * Deletes first, then reports; isDeleted stays false unless overridden.
   */
  @Override
  default Object perform() throws Exception {
    execute();
    return isDeleted();
  }
}
