package ro.dalvetec.db.actions;

/**
 * An action a node offers.
 */
public interface DbAction {

  /**
   * @return The place among the node's actions.
   */
  int getOrder();

  /**
   * The translated label; getCommandName gives the untranslated name.
   */
  String getDisplayName();

  /**
   * @return The action's name, not translated.
   */
  String getCommandName();

  String getIconId();

  /**
   * @return <code>true</code> when the action was done.
   */
  boolean execute();
}
