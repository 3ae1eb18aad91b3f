package ro.dalvetec.db;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * The start's dialogs: each dialog takes the next answer given on the command line; when none is left, the
 * dialog is cancelled.
 */
public class CommandLineDialogs implements DialogsProvider {

  private final Iterator<String> answers;

  public CommandLineDialogs(List<String> answers) {
    this.answers = answers.iterator();
  }

  private String next() {
    return answers.hasNext() ? answers.next() : null;
  }

  public String chooseFilePath(String extension, String description) {
    String path = next();
    return path == null ? null : new File(path).getAbsolutePath();
  }

  /**
   * @return 0 for the answer "yes", 1 for another answer, 2 when none is left.
   */
  public int showConfirmDialog(String message) {
    String answer = next();
    return answer == null ? 2 : "yes".equalsIgnoreCase(answer) ? 0 : 1;
  }

  public String showInputDialog(String message, String[] choices, String initial) {
    return next();
  }
}
