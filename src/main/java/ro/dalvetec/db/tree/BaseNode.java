package ro.dalvetec.db.tree;

import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.model.DatabaseNode;

/**
 * A {@link DatabaseNode} under the name the JDBC trees use: its actions are {@link NodeAction}s.
 */
public abstract class BaseNode extends DatabaseNode {

  public BaseNode(Session session) {
    super(session);
  }

  @Override
  public NodeAction getAction(Class actionType) {
    // No actions by default. Subclasses return their own.
    return null;
  }

  @Override
  public NodeAction getDoubleClickAction() {
    return null;
  }

  /**
   * @return The node's path from the root, e.g. <code>/SCOTT/XML Schemas Repository</code>.
   */
  public String getXPathExpression() {
    DatabaseNode parent = getParent();
    // The recursion stops at the first ancestor that is not a BaseNode. A node Orders under such a
    // node SALES gives /SALES/Orders.
    return (parent instanceof BaseNode ? ((BaseNode) parent).getXPathExpression() : "") + "/" + getName();
  }
}
