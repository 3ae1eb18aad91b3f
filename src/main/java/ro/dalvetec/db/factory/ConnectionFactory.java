package ro.dalvetec.db.factory;

import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * The services of a session, under the name the native XML database sessions use.
 */
public class ConnectionFactory extends ConnectionProperties {

  /**
   * Only passes both services on to ConnectionProperties and adds no behaviour of its own.
   */
  public ConnectionFactory(DialogsProvider dialogsProvider, DBMessagePresenter messagePresenter) {
    super(dialogsProvider, messagePresenter);
  }
}
