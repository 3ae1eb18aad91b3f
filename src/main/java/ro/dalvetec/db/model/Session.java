package ro.dalvetec.db.model;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.tree.TreeNode;

/**
 * A session as the nodes of its tree see it; it stands above the tree's first nodes.
 */
public interface Session extends TreeNode {

  DialogsProvider getDialogsProvider();

  /**
   * @return The connection settings.
   */
  DBConnectionInfo getSessionInfo();

  /**
   * Shows a message to the user.
   */
  void presentMessage(DBMessage message);

  @Override
  default Session getSession() {
    return this;
  }
}
