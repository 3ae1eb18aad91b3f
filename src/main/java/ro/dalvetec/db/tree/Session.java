package ro.dalvetec.db.tree;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * The session of a database tree, as its nodes see it.
 */
public interface Session {

  /**
   * @return The dialogs through which the session asks the user.
   */
  DialogsProvider getDialogsProvider();

  /**
   * @return The connection settings.
   */
  DBConnectionInfo getSessionInfo();

  /**
   * Shows a message to the user.
   */
  void presentMessage(DBMessage message);
}
