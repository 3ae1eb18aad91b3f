package ro.dalvetec.db.actions;

/**
 * An action the user can perform on a node of the database tree.
 */
public interface Action {

  /**
   * Performs the action.
   *
   * @return What the action shows the user, <code>null</code> for nothing.
   * @throws Exception If the action fails.
   */
  Object perform() throws Exception;
}
