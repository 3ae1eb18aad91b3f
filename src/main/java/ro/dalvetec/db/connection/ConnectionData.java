package ro.dalvetec.db.connection;

import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * {@link ConnectionProperties} under the name the XML database sessions use.
 */
public class ConnectionData extends ConnectionProperties {

  /**
   * Adds nothing: both services go unchanged to ConnectionProperties.
   */
  public ConnectionData(DialogsProvider dialogsProvider, DBMessagePresenter messagePresenter) {
    super(dialogsProvider, messagePresenter);
  }
}
