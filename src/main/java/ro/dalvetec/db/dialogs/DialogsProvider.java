package ro.dalvetec.db.dialogs;

/**
 * The dialogs through which a session asks the user.
 */
public interface DialogsProvider {

  /**
   * Asks for a file.
   *
   * @param extension The extension of the files offered.
   * @param description The description of those files.
   * @return The chosen file's absolute path, or <code>null</code> when the user cancels.
   */
  String chooseFilePath(String extension, String description);
}
