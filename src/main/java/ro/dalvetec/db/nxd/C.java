package ro.dalvetec.db.nxd;

import ro.dalvetec.db.E.D;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.core.DBMessage;

/**
 * An {@link NXDCollectionNode} under the names the Berkeley DB XML container uses: it removes and renames
 * itself and stores files through its own methods.
 */
public abstract class C extends NXDCollectionNode {

  public C(I session) {
    super(session);
  }

  /**
   * @return The session.
   */
  public I C() {
    return (I) getSession();
  }

  /**
   * Sets the session.
   */
  public void A(I session) {
    setSession(session);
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
    throw new UnsupportedOperationException();
  }

  /**
   * @return The delete and rename actions.
   */
  @Override
  public D getAction(Class type) {
    NodeAction action = super.getAction(type);
    return action == null ? null : new D() {
      private Object result;

      public int A() {
        return 0;
      }

      public String B() {
        return type.getSimpleName();
      }

      public void C() {
        try {
          result = action.perform();
        } catch (Exception e) {
          presentMessage(new DBMessage(e, getName()));
        }
      }

      public boolean D() {
        return result != null && !Boolean.FALSE.equals(result);
      }

      @Override
      public Object perform() throws Exception {
        return action.perform();
      }
    };
  }
}
