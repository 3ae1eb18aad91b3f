package ro.dalvetec.db.actions;

/**
 * {@link DbAction} under the names the older nodes use.
 */
public interface DBAction extends DbAction {

  int getActionType();

  String getActionId();

  String getTooltip();

  boolean perform();

  default int getOrder() {
    return getActionType();
  }

  default String getCommandName() {
    return getActionId();
  }

  default String getIconId() {
    return null;
  }

  default boolean execute() {
    return perform();
  }
}
