package ro.dalvetec.db.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.nxd.backup.BackupListener;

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

  /**
   * Asks a yes/no question.
   *
   * @param message The question.
   * @return 0 for yes, 1 for no, 2 when the user cancels.
   */
  int showConfirmDialog(String message);

  /**
   * Asks for a text.
   *
   * @param message The question.
   * @param choices The texts offered, can be <code>null</code>.
   * @param initial The text proposed, can be <code>null</code>.
   * @return The text, or <code>null</code> when the user cancels.
   */
  String showInputDialog(String message, String[] choices, String initial);

  /**
   * Asks for several files, one after the other until the user cancels.
   *
   * @param mode 0 to open files.
   * @return The chosen files, or <code>null</code> when the user chooses none.
   */
  default File[] chooseFiles(int mode) {
    List<File> files = new ArrayList<>();
    for (String path; (path = chooseFilePath(null, null)) != null;) {
      files.add(new File(path));
    }
    return files.isEmpty() ? null : files.toArray(new File[0]);
  }

  default int askYesNo(String message) {
    return showConfirmDialog(message);
  }

  default String askInput(String message, String[] choices, String initial) {
    return showInputDialog(message, choices, initial);
  }

  /**
   * @return Who is told of backup copies, <code>null</code> for nobody.
   */
  default BackupListener getBackupListener() {
    return null;
  }
}
