package ro.dalvetec.db.components;

import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * {@link ConnectionProperties} under the name the DB2 session (<code>ro.dalvetec.db.nxd.db2</code>) uses.
 */
public class ComponentProcessor extends ConnectionProperties {

  /**
   * Adds nothing: dialogs and presenter go unchanged to ConnectionProperties.
   */
  public ComponentProcessor(DialogsProvider dialogsProvider, DBMessagePresenter messagePresenter) {
    super(dialogsProvider, messagePresenter);
  }
}
