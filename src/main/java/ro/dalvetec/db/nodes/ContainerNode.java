/*
 * Narrows DatabaseNode for the DB2 nodes: the session is read back as a NodeSession, listing may
 * throw only NodeException or DBCoreException, and no action is offered.
 */
package ro.dalvetec.db.nodes;

import java.util.List;

import ro.dalvetec.db.actions.DBAction;
import ro.dalvetec.db.core.DBCoreException;
import ro.dalvetec.db.model.DatabaseNode;

/**
 * A tree node as the DB2 schema repository (<code>ro.dalvetec.db.nxd.db2</code>) names it.
 */
public abstract class ContainerNode extends DatabaseNode {

  protected ContainerNode(NodeSession session) {
    super(session);
  }

  @Override
  public NodeSession getSession() {
    // The cast holds because the only constructor takes a NodeSession.
    return (NodeSession) super.getSession();
  }

  @Override
  public abstract List getInternalList(boolean showHidden) throws NodeException, DBCoreException;

  @Override
  public DBAction getAction(Class actionClass) {
    return null;
  }
}
