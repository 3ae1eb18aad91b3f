package ro.dalvetec.db.tree;

import ro.dalvetec.db.model.Session;

/**
 * A node of a session's tree, or the session itself, which is the tree's root: what a new node is created under.
 */
public interface TreeNode {

  /**
   * @return The session the node belongs to.
   */
  Session getSession();
}
