package ro.dalvetec.db.action.basic;

import ro.dalvetec.db.action.NodeAction;

/**
 * A {@link NodeAction} with its label.
 */
public interface BasicAction extends NodeAction {

  /**
   * The label shown to the user; getId gives the untranslated identifier.
   */
  String getDisplayName();

  /**
   * @return The action's identifier, not translated.
   */
  String getId();

  int getMnemonic();

  /**
   * @return The tooltip, <code>null</code> for none.
   */
  String getTooltip();
}
