package ro.dalvetec.db.nxd;

/**
 * One document of an XML schema: its target namespace, its location and its file, and its place in the schema.
 * Oracle lists each registered schema as one such document, under the schema URL it is registered under.
 */
public class XmlSchemaComponent extends XmlSchemaInfo implements XmlSchemaComponentInfo {

  private final String filePath;

  private final String type;

  /**
   * @param targetNamespace The target namespace, can be <code>null</code>.
   * @param schemaLocation The location the schema knows it by.
   * @param filePath The local file, or the location for a stored document.
   * @param type <code>P</code> for the primary document, <code>D</code> for a dependent one.
   */
  public XmlSchemaComponent(String targetNamespace, String schemaLocation, String filePath, String type) {
    super(null, null, null, targetNamespace, schemaLocation);
    this.filePath = filePath;
    this.type = type;
  }

  /**
   * @param schemaName The schema URL the schema is registered under.
   * @param url The URL its text is read from, <code>null</code> when it is in the database only.
   * @param local Whether it is the user's own.
   * The other arguments are not used by the schema nodes.
   */
  public XmlSchemaComponent(String schemaName, String url, Object namespace, Object owner, Object type,
      Object description, boolean local, Object properties) {
    super(schemaName, url, local);
    this.filePath = url;
    this.type = "P";
  }

  public String getFilePath() {
    return filePath;
  }

  public boolean isPrimary() {
    return "P".equals(type);
  }

  /**
   * @return The schema URL the schema is registered under.
   */
  @Override
  public String getSchemaName() {
    return getId();
  }

  /**
   * @return The URL the schema is registered under.
   */
  public String getSchemaUrl() {
    return getSchemaName();
  }

  /**
   * @return The URL its text is read from.
   */
  public String getSourceUrl() {
    return getLocation();
  }
}
