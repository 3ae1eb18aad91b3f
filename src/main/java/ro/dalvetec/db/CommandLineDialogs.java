package ro.dalvetec.db;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JOptionPane;

import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.nxd.SchemaAndData;
import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.db.nxd.XmlSchemaInfo;
import ro.dalvetec.db.nxd.XmlSchemaRegistration;
import ro.dalvetec.db.nxd.XmlSchemaSelection;

/**
 * The start's dialogs: each dialog takes the next answer given on the command line; when none is left, the
 * dialog is cancelled.
 */
public class CommandLineDialogs implements DialogsProvider {

  /**
   * Answers are consumed in order across all dialogs; a ListIterator lets one be given back.
   */
  private final ListIterator<String> answers;

  public CommandLineDialogs(List<String> answers) {
    this.answers = answers.listIterator();
  }

  private String next() {
    return answers.hasNext() ? answers.next() : null;
  }

  public String chooseFilePath(String extension, String description) {
    String path = next();
    return path == null ? null : new File(path).getAbsolutePath();
  }

  /**
   * @return JOptionPane.YES_OPTION for the answer "yes", NO_OPTION for another answer, CANCEL_OPTION when none is left.
   */
  public int showConfirmDialog(String message) {
    String answer = next();
    // Any answer but "yes", in any case, means no.
    return answer == null ? JOptionPane.CANCEL_OPTION
        : "yes".equalsIgnoreCase(answer) ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
  }

  public String showInputDialog(String message, String[] choices, String initial) {
    return next();
  }

  /**
   * Answers: the schema's name, its primary document as <code>LOCATION=FILE</code> (or a file, known by its name),
   * the comment, then each dependent document as <code>LOCATION=FILE</code>.
   */
  @Override
  public XmlSchemaRegistration showRegisterSchemaDialog() {
    String name = next();
    String primary = next();
    if (primary == null) {
      return null;
    }
    String comment = next();
    List<XmlSchemaComponent> documents = new ArrayList<>();
    while (answers.hasNext()) {
      String document = answers.next();
      // The first answer without '=' ends the list and is given back for the next dialog.
      if (!document.contains("=")) {
        answers.previous();
        break;
      }
      documents.add(component(document));
    }
    // The primary may lack '=', its location then being the file's name; a missing comment is
    // passed as null.
    XmlSchemaComponent main = component(primary);
    return new XmlSchemaRegistration(name, main.getSchemaLocation(), new File(main.getFilePath()), documents,
        comment, false);
  }

  private static XmlSchemaComponent component(String answer) {
    // Split at the first '=': the file part may hold '=', the location may not. "a.xsd=/tmp/a.xsd"
    // gives location a.xsd.
    int eq = answer.indexOf('=');
    String file = answer.substring(eq + 1);
    return new XmlSchemaComponent(null, eq < 0 ? new File(file).getName() : answer.substring(0, eq), file, "D");
  }

  @Override
  public XmlSchemaRegistration showRegisterDialog() {
    return showRegisterSchemaDialog();
  }

  /**
   * Answer: the schema's name, or <code>SCHEMA.NAME</code>.
   */
  @Override
  public XmlSchemaSelection chooseXmlSchema(List schemas) {
    String answer = next();
    if (answer == null) {
      return null;
    }
    for (Object schema : schemas) {
      XmlSchemaInfo info = (XmlSchemaInfo) schema;
      // Matched ignoring case; the first schema that matches wins.
      if (answer.equalsIgnoreCase(info.getName()) || answer.equalsIgnoreCase(info.getSchemaName() + "." + info.getName())) {
        return new XmlSchemaSelection(info);
      }
    }
    // An unknown name throws rather than cancelling.
    throw new IllegalArgumentException("No such XML schema: " + answer);
  }

  /**
   * Answers: the file, then the schema to validate it against (none when no answer is left).
   */
  @Override
  public SchemaAndData chooseXmlSchemaAndData(List schemas) {
    String file = next();
    // chooseXmlSchema runs only while an answer remains, and it takes that answer.
    return file == null ? null : new SchemaAndData(new File(file), answers.hasNext() ? chooseXmlSchema(schemas) : null);
  }
}
