package ro.dalvetec.db.nxd;

import java.io.File;
import java.io.InputStream;

import javax.swing.JOptionPane;

import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.actions.RenameAction;
import ro.dalvetec.db.common.DBOperationException;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * A collection node of a native XML database's tree.
 */
public abstract class NXDCollectionNode extends NXDNode {

  /**
   * Stores local files and texts in a collection.
   */
  public interface FileStore {

    boolean containsFile(File file) throws DBOperationException;

    void storeFile(File file) throws DBOperationException;

    /**
     * @return The store of the child collection named as the folder, created if missing.
     */
    FileStore descendInto(File folder) throws DBOperationException;

    NXDNode storeText(String entryName, String text) throws DBOperationException;

    FileStore openCollection(String path) throws DBOperationException;

    boolean containsEntry(String entryName, boolean isFolder) throws DBOperationException;

    NXDNode storeStream(String entryName, InputStream in) throws DBOperationException;
  }

  /**
   * Uploads the local files and folders the user chooses, one after the other, until he cancels. A file that
   * is already there is replaced only if the user agrees.
   */
  public static class UploadFilesAction implements NodeAction {

    private final NXDCollectionNode node;

    public UploadFilesAction(NXDCollectionNode node) {
      this.node = node;
    }

    /**
     * @return The number of files stored.
     */
    public Object perform() throws DBOperationException {
      DialogsProvider dialogs = node.getSession().getDialogsProvider();
      int count = 0;
      // A null path, the user's cancel, ends the loop. Each chosen path gets a new store from
      // createFileStore.
      for (String path; (path = dialogs.chooseFilePath(null, null)) != null;) {
        count += upload(dialogs, node.createFileStore(), new File(path));
      }
      return count;
    }

    private static int upload(DialogsProvider dialogs, FileStore store, File file) throws DBOperationException {
      int count = 0;
      // Descending into a folder creates its child collection even when the folder is empty. Only
      // files are counted.
      if (file.isDirectory()) {
        FileStore child = store.descendInto(file);
        for (File f : file.listFiles()) {
          count += upload(dialogs, child, f);
        }
      } else if (!store.containsFile(file)
          || dialogs.showConfirmDialog(file.getName() + " exists. Replace it?") == JOptionPane.YES_OPTION) {
        store.storeFile(file);
        count++;
      }
      return count;
    }
  }

  private String xPathExpression;

  public NXDCollectionNode(NXDSession session) {
    // A collection has no locator.
    super(session, null);
  }

  public String getXPathExpression() {
    return xPathExpression;
  }

  public void setXPathExpression(String xPathExpression) {
    this.xPathExpression = xPathExpression;
  }

  @Override
  public String getTooltip() {
    // Null until setXPathExpression is called. Unlike NXDNode, this does not fall back to the
    // name.
    return xPathExpression;
  }

  /**
   * @return Whether the node is not the root of the database.
   */
  public boolean isNotDatabaseRoot() {
    // Only the root has no parent.
    return getParent() != null;
  }

  public abstract void removeCollection() throws DBOperationException;

  public abstract boolean renameCollection();

  public abstract FileStore createFileStore();

  /**
   * @return The delete and rename actions; the subclasses add theirs.
   */
  @Override
  public NodeAction getAction(Class type) {
    // "Deleted." is returned only when removeCollection returns without throwing. Rename returns
    // whether the collection was renamed, and any other type gets null.
    if (DeleteAction.class.equals(type)) {
      return () -> {
        removeCollection();
        return "Deleted.";
      };
    }
    return RenameAction.class.equals(type) ? this::renameCollection : null;
  }
}
