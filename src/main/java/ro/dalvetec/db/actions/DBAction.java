package ro.dalvetec.db.actions;

/**
 * {@link DbAction} under the names the DB2 and SQL Server schema repositories (<code>ro.dalvetec.db.nxd.db2</code>,
 * <code>ro.dalvetec.db.sqlserver</code>) use. Each member has a counterpart under another name (type and action type,
 * action id and command name, tooltip and description) that it answers by default: an action gives one of each pair.
 */
public interface DBAction extends DbAction {

  /**
   * Each pair calls its partner by default, so an implementation must override one of each pair or
   * the calls recurse without end.
   */
  default int getActionType() {
    return getType();
  }

  default int getType() {
    return getActionType();
  }

  default String getActionId() {
    return getCommandName();
  }

  default String getTooltip() {
    return getDescription();
  }

  default String getDescription() {
    return getTooltip();
  }

  boolean perform();

  /**
   * The order comes from the action type, so actions sort by their type.
   */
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
