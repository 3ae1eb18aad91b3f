package ro.dalvetec.db.nodeactions;

import ro.dalvetec.db.actions.Action;

/**
 * An action on a schema repository node, shown in its menu.
 */
public interface DatabaseAction extends Action {

  /**
   * NodeAction returns 0 for its view action.
   */
  int getOrder();

  String getTitle();

  String getName();

  String getIconId();

  /**
   * @return Whether the action was done.
   */
  Boolean perform();
}
