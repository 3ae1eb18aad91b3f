package ro.dalvetec.db.model;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.nxd.UrlOpener;
import ro.dalvetec.db.tree.TreeNode;

/**
 * A session as its tree nodes see it; it stands above the tree's first nodes.
 */
public interface Session extends DatabaseSession, TreeNode {

  DialogsProvider getDialogsProvider();

  DBConnectionInfo getSessionInfo();

  void presentMessage(DBMessage message);

  /**
   * @return What opens the session's URLs in the editor, <code>null</code> for nothing.
   */
  default UrlOpener getUrlOpener() {
    // Null by default, so callers must check it before opening a URL.
    return null;
  }

  /**
   * A session is its own tree node, so its session is itself.
   */
  @Override
  default Session getSession() {
    return this;
  }
}
