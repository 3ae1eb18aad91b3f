package ro.dalvetec.db.actions;

/**
 * A {@link NodeAction} of the Berkeley DB XML nodes: an id, a title, the work, then whether it was done.
 */
public interface BerkeleyAction extends NodeAction {

  /**
   * @return The action's id.
   */
  int getId();

  /**
   * @return The action's title, as the user sees it.
   */
  String getTitle();

  /**
   * Performs the action.
   */
  void run();

  /**
   * @return Whether the action was done.
   */
  boolean isDone();

  /**
   * @return Whether the action was done.
   */
  @Override
  default Object perform() throws Exception {
    // run must come first, since isDone reports on the run just made; the result is boxed.
    run();
    return isDone();
  }
}
