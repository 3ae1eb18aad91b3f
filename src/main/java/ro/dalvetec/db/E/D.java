package ro.dalvetec.db.E;

import ro.dalvetec.db.actions.NodeAction;

/**
 * A {@link NodeAction} under the name and in the form the Berkeley DB XML parts use: an id, a name, the work,
 * then whether it was done.
 */
public interface D extends NodeAction {

  /**
   * @return The action's id.
   */
  int A();

  /**
   * @return The action's name.
   */
  String B();

  /**
   * Performs the action.
   */
  void C();

  /**
   * @return Whether the action was done.
   */
  boolean D();

  /**
   * @return Whether the action was done.
   */
  @Override
  default Object perform() throws Exception {
    C();
    return D();
  }
}
