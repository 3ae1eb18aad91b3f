package ro.dalvetec.db.components;

import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * {@link ConnectionProperties} under the name the older sessions use.
 */
public class ComponentProcessor extends ConnectionProperties {

  public ComponentProcessor(DialogsProvider dialogsProvider, DBMessagePresenter messagePresenter) {
    super(dialogsProvider, messagePresenter);
  }
}
