package ro.dalvetec.db.actions;

import java.net.URL;

/**
 * Key of the action that shows a node's content in the editor.
 */
public interface ViewAction extends NodeAction {

  /**
   * Performs the action; its outcome reaches the user as messages.
   */
  void execute();

  @Override
  default Object perform() throws Exception {
    // Returns null, which per Action means nothing to show; the viewer set beforehand opens the
    // content.
    execute();
    return null;
  }

  /**
   * Opens a database URL in the editor.
   */
  interface Viewer {

    /**
     * @param url The URL.
     * @param kind What the content is: 2 for an XML schema.
     */
    void view(URL url, int kind);
  }

  /**
   * Sets who shows the content; called before the action runs.
   */
  void setViewer(Viewer viewer);
}
