package ro.dalvetec.db.nxd;

/**
 * A registered XML schema: its id in the catalog (for Oracle the schema URL it is registered under), the SQL
 * schema it is registered in, its name, target namespace and the location of its primary document, and whether it
 * is the user's own (local) or everyone's (global).
 */
public class XmlSchemaInfo implements XmlSchemaCollection {

  private final String objectId;

  private final String schemaName;

  private final String name;

  private final String targetNamespace;

  private final String schemaLocation;

  private final boolean local;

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
    // Schemas built from catalog columns are never local.
    this.local = false;
  }

  /**
   * @param id The schema's id.
   * @param location The URL its text is read from, <code>null</code> when it is in the database only.
   * @param local Whether it is the user's own.
   */
  public XmlSchemaInfo(String id, String location, boolean local) {
    this.objectId = id;
    // Only id, location and local are known here; schemaName, name and targetNamespace stay null.
    this.schemaName = null;
    this.name = null;
    this.targetNamespace = null;
    this.schemaLocation = location;
    this.local = local;
  }

  public String getObjectId() {
    return objectId;
  }

  /**
   * Same value as getObjectId; XmlSchemaComponent returns it from getSchemaName.
   */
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

  /**
   * Same value as getTargetNamespace.
   */
  public String getNamespace() {
    return targetNamespace;
  }

  public String getSchemaLocation() {
    return schemaLocation;
  }

  /**
   * @return The schema's id: {@link #getObjectId()}.
   */

  /**
   * @return Where the schema's text is read from: {@link #getSchemaLocation()}.
   */
  public String getLocation() {
    // Same value as getSchemaLocation; from the second constructor it is a URL, or null when the
    // text exists only in the database.
    return schemaLocation;
  }

  public boolean isLocal() {
    return local;
  }
}
