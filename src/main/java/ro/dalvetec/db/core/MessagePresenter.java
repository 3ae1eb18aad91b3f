package ro.dalvetec.db.core;

import ro.dalvetec.exml.editor.StatusMessage;

/**
 * Shows messages to the user.
 */
public interface MessagePresenter {

  /**
   * Shows an error.
   *
   * @param message The error's text.
   */
  void showError(String message);

  /**
   * Shows a status: an error one as an error, others are not shown.
   */
  default void showStatus(StatusMessage status) {
    // Same threshold as DBMessage: 2 and up is an error, lower severities are dropped.
    if (status.getSeverity() >= 2) {
      showError(status.getText());
    }
  }
}
