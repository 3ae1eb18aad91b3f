package ro.dalvetec.db.action;

/**
 * An action a tree node offers, asked for by its key class (see the node's <code>getAction</code>).
 */
public interface NodeAction {

  /**
   * Performs the action.
   *
   * @return Whether it succeeded.
   */
  boolean perform();
}
