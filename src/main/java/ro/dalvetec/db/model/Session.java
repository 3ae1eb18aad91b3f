package ro.dalvetec.db.model;

import ro.dalvetec.db.tree.TreeNode;

/**
 * A {@link DatabaseSession} as the nodes of its tree see it: it stands above the tree's first nodes.
 */
public interface Session extends DatabaseSession, TreeNode {

  @Override
  default Session getSession() {
    return this;
  }
}
