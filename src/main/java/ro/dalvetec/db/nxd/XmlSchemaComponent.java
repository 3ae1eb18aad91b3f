package ro.dalvetec.db.nxd;

/**
 * One document of an XML schema: its target namespace, its location and its file, and its place in the schema.
 */
public class XmlSchemaComponent implements XmlSchemaComponentInfo {

  private final String targetNamespace;

  private final String schemaLocation;

  private final String filePath;

  private final String type;

  /**
   * @param targetNamespace The target namespace, can be <code>null</code>.
   * @param schemaLocation The location the schema knows it by.
   * @param filePath The local file, or the location for a stored document.
   * @param type <code>P</code> for the primary document, <code>D</code> for a dependent one.
   */
  public XmlSchemaComponent(String targetNamespace, String schemaLocation, String filePath, String type) {
    this.targetNamespace = targetNamespace;
    this.schemaLocation = schemaLocation;
    this.filePath = filePath;
    this.type = type;
  }

  public String getTargetNamespace() {
    return targetNamespace;
  }

  public String getNamespace() {
    return targetNamespace;
  }

  public String getSchemaLocation() {
    return schemaLocation;
  }

  public String getFilePath() {
    return filePath;
  }

  public boolean isPrimary() {
    return "P".equals(type);
  }
}
