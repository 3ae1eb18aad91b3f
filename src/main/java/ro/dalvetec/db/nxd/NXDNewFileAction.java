package ro.dalvetec.db.nxd;

import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * Creates a file in a collection, with the name and text the user gives.
 */
public class NXDNewFileAction implements NodeAction {

  private final NXDCollectionNode node;

  public NXDNewFileAction(NXDCollectionNode node) {
    this.node = node;
  }

  /**
   * @return The new file's node, <code>null</code> when the user cancels.
   */
  public Object perform() throws Exception {
    DialogsProvider dialogs = node.getSession().getDialogsProvider();
    String name = dialogs.showInputDialog("File name", null, null);
    // The content dialog opens only once a name is given, and it starts empty. Cancelling either
    // dialog returns null and stores nothing.
    String text = name == null ? null : dialogs.showInputDialog("Content", null, "");
    return text == null ? null : node.createFileStore().storeText(name, text);
  }
}
