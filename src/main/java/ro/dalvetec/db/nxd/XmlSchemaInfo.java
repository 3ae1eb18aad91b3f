package ro.dalvetec.db.nxd;

/**
 * An XML schema as a database registers it: its id (the schema URL it is registered under), where its text is
 * read from, and whether it is the user's own (local) or everyone's (global).
 */
public class XmlSchemaInfo {

  private final String id;

  private final String location;

  private final boolean local;

  public XmlSchemaInfo(String id, String location, boolean local) {
    this.id = id;
    this.location = location;
    this.local = local;
  }

  public String getId() {
    return id;
  }

  /**
   * @return The URL the schema's text is read from, <code>null</code> when it is in the database only.
   */
  public String getLocation() {
    return location;
  }

  public boolean isLocal() {
    return local;
  }
}
