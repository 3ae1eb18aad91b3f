package ro.dalvetec.db.model;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * What the nodes of a database tree share: the connection settings, the dialogs and the presenter of
 * messages.
 */
public class DatabaseController extends ConnectionProperties {

  private final DBConnectionInfo sessionInfo;

  /**
   * The dialogs and presenter go to ConnectionProperties; only the session's settings are held
   * here.
   */
  public DatabaseController(DBConnectionInfo sessionInfo, DialogsProvider dialogsProvider,
      DBMessagePresenter messagePresenter) {
    super(dialogsProvider, messagePresenter);
    this.sessionInfo = sessionInfo;
  }

  /**
   * @return The settings the session is connected with.
   */
  public DBConnectionInfo getSessionInfo() {
    return sessionInfo;
  }

  /**
   * Shows a message to the user.
   */
  public void presentMessage(ErrorMessage message) {
    // Only the message's text reaches the presenter, and it is always shown as an error, whatever
    // kind of message it is.
    getMessagePresenter().showError(message.toString());
  }
}
