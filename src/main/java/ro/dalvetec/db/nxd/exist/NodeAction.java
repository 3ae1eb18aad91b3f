package ro.dalvetec.db.nxd.exist;

import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.nxd.NXDNode;

/**
 * Shows a node's properties.
 */
class NodeAction implements Action {

  private final NXDNode node;

  /**
   * A null node is accepted here but makes perform throw NullPointerException.
   */
  NodeAction(NXDNode node) {
    this.node = node;
  }

  /**
   * @return The properties by name.
   */
  public Object perform() {
    return node.getProperties();
  }
}
