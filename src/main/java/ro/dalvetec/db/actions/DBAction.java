package ro.dalvetec.db.actions;

/**
 * An {@link Action} of the older nodes, with its group given as a type and its id as a command name.
 */
public interface DBAction extends Action {

  default int getType() {
    return getCategory();
  }

  default String getCommandName() {
    return getActionId();
  }
}
