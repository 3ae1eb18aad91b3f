package ro.dalvetec.db.connection;

import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * The services a session uses: the dialogs that ask the user and the presenter of its messages.
 */
public class ConnectionProperties {

  /**
   * Both fields are final, so a session's services do not change after construction.
   */
  private final DialogsProvider dialogsProvider;

  private final DBMessagePresenter messagePresenter;

  /**
   * @param dialogsProvider The dialogs.
   * @param messagePresenter The presenter.
   */
  public ConnectionProperties(DialogsProvider dialogsProvider, DBMessagePresenter messagePresenter) {
    // Stored as given with no null check, so a getter returns null if null was passed.
    this.dialogsProvider = dialogsProvider;
    this.messagePresenter = messagePresenter;
  }

  /**
   * @return The dialogs.
   */
  public DialogsProvider getDialogsProvider() {
    return dialogsProvider;
  }

  /**
   * @return The presenter.
   */
  public DBMessagePresenter getMessagePresenter() {
    return messagePresenter;
  }
}
