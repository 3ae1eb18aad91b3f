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

  /**
   * @return The action's name as the menu shows it, <code>null</code> when not given.
   */
  default String getDisplayName() {
    // Every default here returns null or 0, so an implementation need only provide perform.
    return null;
  }

  /**
   * @return The action's name for commands, <code>null</code> when not given.
   */
  default String getActionId() {
    return null;
  }

  /**
   * @return The tooltip, <code>null</code> for none.
   */
  default String getDescription() {
    return null;
  }

  /**
   * @return The group of actions it is shown in (6: the XML schema actions).
   */
  default int getCategory() {
    // Actions that don't override this fall in group 0, not with the XML schema actions (6).
    return 0;
  }

  /**
   * @return The key of its icon, <code>null</code> for none.
   */
  default String getIconKey() {
    return null;
  }
}
