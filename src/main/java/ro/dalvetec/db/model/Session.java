package ro.dalvetec.db.model;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.nxd.UrlOpener;

/**
 * A session as its tree nodes see it.
 */
public interface Session extends DatabaseSession {

  DialogsProvider getDialogsProvider();

  DBConnectionInfo getSessionInfo();

  void presentMessage(DBMessage message);

  /**
   * @return What opens the session's URLs in the editor, <code>null</code> for nothing.
   */
  default UrlOpener getUrlOpener() {
    return null;
  }
}
