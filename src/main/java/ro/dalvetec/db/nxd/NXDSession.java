package ro.dalvetec.db.nxd;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * A session on a native XML database, as its nodes see it.
 */
public interface NXDSession {

  /**
   * @param path A database path such as <code>db/a/x.xml</code>.
   * @return Its locator.
   */
  NXDLocator createNXDLocator(String path);

  /**
   * The nodes' actions take their dialogs from here, as the upload and new-file actions do.
   */
  DialogsProvider getDialogsProvider();

  void presentMessage(DBMessage message);

  DBConnectionInfo getSessionInfo();
}
