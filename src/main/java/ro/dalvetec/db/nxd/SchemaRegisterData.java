package ro.dalvetec.db.nxd;

import java.io.File;
import java.util.List;

/**
 * What the user gives to register an XML schema: its name, its primary document, the documents it depends on,
 * and a comment.
 */
public class SchemaRegisterData extends XmlSchemaComponent {

  private final String objectName;

  private final String schemaLocation;

  private final File mainSchemaFile;

  private final List<XmlSchemaComponent> components;

  private final String comment;

  private final boolean failDefaults;

  /**
   * @param objectName The schema's name.
   * @param schemaLocation The location of the primary document.
   * @param mainSchemaFile The file of the primary document, whose URL its text is read from.
   * @param components The dependent documents.
   * @param comment The comment, can be empty.
   * @param failDefaults The completion flag.
   */
  public SchemaRegisterData(String objectName, String schemaLocation, File mainSchemaFile,
      List<XmlSchemaComponent> components, String comment, boolean failDefaults) {
    // mainSchemaFile must not be null. Its URI, e.g. file:/tmp/a.xsd, becomes the location and
    // file path. The name becomes the id, and the record is primary and not local. The other
    // values are kept only in these fields.
    super(objectName, mainSchemaFile.toURI().toString(), null, null, null, null, false, null);
    this.objectName = objectName;
    this.schemaLocation = schemaLocation;
    this.mainSchemaFile = mainSchemaFile;
    this.components = components;
    this.comment = comment;
    // XmlSchemaRegistration reads this flag back as isAllowReparse.
    this.failDefaults = failDefaults;
  }

  public String getObjectName() {
    return objectName;
  }

  public String getSchemaLocation() {
    return schemaLocation;
  }

  public File getMainSchemaFile() {
    return mainSchemaFile;
  }

  public List<XmlSchemaComponent> getComponents() {
    return components;
  }

  public String getComment() {
    return comment;
  }

  public boolean isFailDefaults() {
    return failDefaults;
  }
}
