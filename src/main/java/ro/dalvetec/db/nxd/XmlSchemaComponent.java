package ro.dalvetec.db.nxd;

/**
 * One document (component) of a registered XML schema.
 */
public class XmlSchemaComponent {

  private final String namespace;

  private final String schemaLocation;

  private final String filePath;

  private final String type;

  /**
   * @param namespace Its target namespace; empty for none.
   * @param schemaLocation Its location, can be <code>null</code>.
   * @param filePath The file it came from, can be <code>null</code>.
   * @param type Its kind, can be <code>null</code>.
   */
  public XmlSchemaComponent(String namespace, String schemaLocation, String filePath, String type) {
    this.namespace = namespace;
    this.schemaLocation = schemaLocation;
    this.filePath = filePath;
    this.type = type;
  }

  public String getNamespace() {
    return namespace;
  }
}
