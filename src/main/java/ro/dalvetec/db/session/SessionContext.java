package ro.dalvetec.db.session;

import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * The services of a session, under the name the PostgreSQL session of <code>ro.dalvetec.db.nxd.postgres</code> uses.
 */
public class SessionContext extends ConnectionProperties {

  /**
   * Adds nothing to ConnectionProperties. Both services are passed straight through.
   */
  public SessionContext(DialogsProvider dialogsProvider, DBMessagePresenter messagePresenter) {
    super(dialogsProvider, messagePresenter);
  }
}
