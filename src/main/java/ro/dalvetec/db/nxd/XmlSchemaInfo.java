package ro.dalvetec.db.nxd;

/**
 * One XML schema (or schema collection) registered in a database.
 */
public class XmlSchemaInfo implements XmlSchemaCollection {

  private final String id;

  private final String schemaName;

  private final String name;

  private final String namespace;

  private final String location;

  /**
   * @param id The database's id of the schema.
   * @param schemaName The relational schema that owns it.
   * @param name Its name.
   * @param namespace Its target namespace, can be <code>null</code>.
   * @param location Its location, can be <code>null</code>.
   */
  public XmlSchemaInfo(String id, String schemaName, String name, String namespace, String location) {
    this.id = id;
    this.schemaName = schemaName;
    this.name = name;
    this.namespace = namespace;
    this.location = location;
  }

  public String getId() {
    return id;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getName() {
    return name;
  }
}
