package ro.dalvetec.db.nxd.berkeley;

import ro.dalvetec.db.actions.BerkeleyAction;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.nxd.NXDCollectionNode;

/**
 * The base of a Berkeley DB XML container node: an {@link NXDCollectionNode} that removes and renames itself
 * and stores files through its own methods.
 */
public abstract class AbstractBerkeleyContainer extends NXDCollectionNode {

  public AbstractBerkeleyContainer(AbstractBerkeleySession session) {
    super(session);
  }

  public abstract void remove();

  /**
   * @return Whether the node was renamed.
   */
  public abstract boolean rename();

  public abstract boolean isFolder();

  public abstract String getParentName();

  public void removeCollection() {
    remove();
  }

  public boolean renameCollection() {
    return rename();
  }

  /**
   * The node stores files through its own methods.
   */
  public FileStore createFileStore() {
    // Always throws; files are stored through the node's own methods.
    throw new UnsupportedOperationException();
  }

  /**
   * @return The delete and rename actions.
   */
  @Override
  public BerkeleyAction getAction(Class type) {
    NodeAction action = super.getAction(type);
    // When the superclass has no action of this type, there is none here either.
    return action == null ? null : new BerkeleyAction() {
      private Object result;

      public int getId() {
        return 0;
      }

      public String getTitle() {
        // The title is the simple name of the requested action class.
        return type.getSimpleName();
      }

      public void run() {
        try {
          result = action.perform();
        } catch (Exception e) {
          // run reports failures as messages instead of throwing them.
          presentMessage(new DBMessage(e, getName()));
        }
      }

      public boolean isDone() {
        // Done only after run has produced a result other than null or Boolean.FALSE; a failed run
        // leaves it undone.
        return result != null && !Boolean.FALSE.equals(result);
      }

      @Override
      public Object perform() throws Exception {
        // perform does not go through run: it neither records the result nor catches exceptions.
        return action.perform();
      }
    };
  }
}
