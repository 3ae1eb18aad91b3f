package ro.dalvetec.db.session;

import ro.dalvetec.db.connection.ConnectionHolder;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * A session on a JDBC database.
 */
public interface DBSession extends ConnectionHolder {

  /**
   * @return The dialogs through which the session asks the user.
   */
  DialogsProvider getDialogsProvider();
}
