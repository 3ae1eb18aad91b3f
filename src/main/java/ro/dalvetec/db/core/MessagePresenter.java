package ro.dalvetec.db.core;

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
}
