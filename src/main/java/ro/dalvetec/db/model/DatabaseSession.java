package ro.dalvetec.db.model;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * A session as the tree's nodes see it.
 */
public interface DatabaseSession {

  /**
   * @return The dialogs through which the session asks the user.
   */
  DialogsProvider getDialogsProvider();

  /**
   * @return The connection settings.
   */
  DBConnectionInfo getSessionInfo();
}
