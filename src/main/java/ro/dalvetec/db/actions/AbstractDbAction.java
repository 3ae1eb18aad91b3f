package ro.dalvetec.db.actions;

import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * A node's open action: subclasses say what it does.
 */
public abstract class AbstractDbAction implements DbAction {

  /**
   * @param node The node.
   * @param defaultAction Whether it is the node's default action.
   */
  protected AbstractDbAction(DatabaseNode node, boolean defaultAction) {
  }

  /**
   * Every subclass sorts at place 0 unless it overrides this.
   */
  public int getOrder() {
    return 0;
  }

  /**
   * Translated from the bundle key "Open", whereas getCommandName returns the untranslated "Open".
   */
  public String getDisplayName() {
    return MessageBundleProvider.getMessageBundle().getString("Open");
  }

  public String getCommandName() {
    return "Open";
  }

  public String getIconId() {
    return null;
  }

  public abstract boolean execute();
}
