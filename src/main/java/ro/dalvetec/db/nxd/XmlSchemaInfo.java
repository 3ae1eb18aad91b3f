package ro.dalvetec.db.nxd;

/**
 * A registered XML schema.
 */
public class XmlSchemaInfo implements XmlSchemaCollection {

  private final String objectId;

  private final String schemaName;

  private final String name;

  private final String targetNamespace;

  private final String schemaLocation;

  /**
   * @param objectId The schema's id in the catalog.
   * @param schemaName The SQL schema it is registered in.
   * @param name Its name.
   * @param targetNamespace Its target namespace.
   * @param schemaLocation The location of its primary document.
   */
  public XmlSchemaInfo(String objectId, String schemaName, String name, String targetNamespace,
      String schemaLocation) {
    this.objectId = objectId;
    this.schemaName = schemaName;
    this.name = name;
    this.targetNamespace = targetNamespace;
    this.schemaLocation = schemaLocation;
  }

  public String getObjectId() {
    return objectId;
  }

  public String getId() {
    return objectId;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getName() {
    return name;
  }

  public String getTargetNamespace() {
    return targetNamespace;
  }

  public String getSchemaLocation() {
    return schemaLocation;
  }
}
