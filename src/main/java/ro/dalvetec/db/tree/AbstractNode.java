package ro.dalvetec.db.tree;

import java.util.List;

import ro.dalvetec.db.actions.DBAction;
import ro.dalvetec.db.core.DBException;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.Session;

/**
 * A {@link DatabaseNode} created under a parent node (or the session), whose actions are {@link DBAction}s.
 */
public abstract class AbstractNode extends DatabaseNode {

  /**
   * @param parent The node, or the session, it is created under.
   */
  public AbstractNode(TreeNode parent) {
    // The parent supplies only the session. It is not recorded as this node's parent.
    super(parent.getSession());
  }

  @Override
  public Session getSession() {
    return (Session) super.getSession();
  }

  @Override
  public abstract List getInternalList(boolean refresh) throws NodeException, DBException;

  @Override
  public DBAction getAction(Class type) {
    // No actions by default. Subclasses return their own.
    return null;
  }
}
