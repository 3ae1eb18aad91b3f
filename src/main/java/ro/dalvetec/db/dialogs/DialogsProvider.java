package ro.dalvetec.db.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.db.nxd.SchemaAndData;
import ro.dalvetec.db.nxd.SchemaRegisterData;
import ro.dalvetec.db.nxd.SchemaRegistrationInfo;
import ro.dalvetec.db.nxd.XmlSchemaDefinition;
import ro.dalvetec.db.nxd.XmlSchemaRegistration;
import ro.dalvetec.db.nxd.XmlSchemaSelection;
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
   * @return JOptionPane.YES_OPTION (0), NO_OPTION (1), or CANCEL_OPTION (2) when the user cancels.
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
   * Asks for files, one after the other, until the user cancels.
   *
   * @param mode What may be chosen: 0 for files.
   * @return The files chosen, none when the user cancels at once.
   */
  default File[] chooseFiles(int mode) {
    List<File> files = new ArrayList<>();
    // Passes no extension or description, so any file may be chosen; the first cancel ends the
    // loop.
    for (String path; (path = chooseFilePath(null, null)) != null;) {
      files.add(new File(path));
    }
    // An immediate cancel gives an empty array, never null.
    return files.toArray(new File[0]);
  }

  /**
   * @see #chooseFilePath(String, String)
   */
  default String chooseFile(String extension, String description) {
    return chooseFilePath(extension, description);
  }

  /**
   * Asks for a schema to register: the URL it is registered under, its file, and whether it is the user's own.
   *
   * @return The schema, or <code>null</code> when the user cancels.
   */
  default XmlSchemaComponent chooseSchema() {
    String id = showInputDialog("Schema URL", null, null);
    // Cancelling the URL prompt skips the file prompt and returns null.
    String file = id == null ? null : chooseFilePath("xsd", "XML Schema");
    // The local-schema question is asked only once a file is chosen; cancelling it (2) counts as
    // no.
    return file == null ? null
        : new XmlSchemaComponent(id, new File(file).toURI().toString(), null, null, null, null,
            showConfirmDialog("Local schema?") == JOptionPane.YES_OPTION, null);
  }

  /**
   * Same as showConfirmDialog: 0 for yes, 1 for no, 2 on cancel.
   */
  default int askYesNo(String message) {
    return showConfirmDialog(message);
  }

  /**
   * Same as showInputDialog: null when the user cancels.
   */
  default String askInput(String message, String[] choices, String initial) {
    return showInputDialog(message, choices, initial);
  }

  /**
   * @return Who is told of backup copies, <code>null</code> for nobody.
   */
  default BackupListener getBackupListener() {
    return null;
  }

  /**
   * Same as showConfirmDialog: 0 for yes, 1 for no, 2 on cancel.
   */
  default int showConfirmation(String message) {
    return showConfirmDialog(message);
  }


  default SchemaRegistrationInfo askSchemaRegistration() {
    // Returns the collection definition, so null on cancel or when no file was chosen.
    return chooseSchemaDefinition();
  }

  /**
   * Asks for the name of a new XML schema collection, then for its files, one after another until the user stops.
   *
   * @return The name and files, <code>null</code> when the user cancels or gives no file.
   */
  default XmlSchemaDefinition chooseSchemaDefinition() {
    String name = showInputDialog("XML schema collection name", null, null);
    // Raw list; it holds only the path strings chosen.
    List files = new ArrayList();
    // A cancelled name leaves file null, so no file prompt appears.
    for (String file = name == null ? null : chooseFilePath("xsd", "XML schema"); file != null;
        file = chooseFilePath("xsd", "XML schema")) {
      files.add(file);
    }
    // No file chosen, after a cancelled name or not, gives null; a name with files always yields a
    // definition.
    return files.isEmpty() ? null : new XmlSchemaDefinition(name, files);
  }

  /**
   * Same as showConfirmDialog: 0 for yes, 1 for no, 2 on cancel.
   */
  default int showConfirm(String message) {
    return showConfirmDialog(message);
  }

  /**
   * Asks what to register as an XML schema.
   *
   * @return The schema's name, documents and comment, or <code>null</code> when the user cancels.
   */
  default SchemaRegisterData showRegisterSchemaDialog() {
    // Null by default, which callers read as a cancel.
    return null;
  }

  /**
   * {@link #showRegisterSchemaDialog()} under the names the DB2 schema repository of
   * <code>ro.dalvetec.db.xsr.db2</code> uses.
   */
  default XmlSchemaRegistration showRegisterDialog() {
    // Null by default, which callers read as a cancel.
    return null;
  }

  /**
   * Asks for a registered XML schema.
   *
   * @param schemas The registered schemas ({@link ro.dalvetec.db.nxd.XmlSchemaInfo}).
   * @return The chosen one, or <code>null</code> when the user cancels.
   */
  default XmlSchemaSelection chooseXmlSchema(List schemas) {
    // Null by default, which callers read as a cancel.
    return null;
  }

  /**
   * Asks for an XML file, and for the registered XML schema it is validated against.
   *
   * @param schemas The registered schemas ({@link ro.dalvetec.db.nxd.XmlSchemaInfo}).
   * @return The file and the schema (can be none), or <code>null</code> when the user cancels.
   */
  default SchemaAndData chooseXmlSchemaAndData(List schemas) {
    // Null by default, which callers read as a cancel.
    return null;
  }
}
