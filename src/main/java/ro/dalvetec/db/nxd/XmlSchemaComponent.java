package ro.dalvetec.db.nxd;

/**
 * An {@link XmlSchemaInfo} under the names the schema nodes use.
 */
public class XmlSchemaComponent extends XmlSchemaInfo {

  /**
   * @param schemaName The schema URL the schema is registered under.
   * @param url The URL its text is read from, <code>null</code> when it is in the database only.
   * @param local Whether it is the user's own.
   * The other arguments are not used by the schema nodes.
   */
  public XmlSchemaComponent(String schemaName, String url, Object namespace, Object owner, Object type,
      Object description, boolean local, Object properties) {
    super(schemaName, url, local);
  }

  public String getSchemaName() {
    return getId();
  }

  public String getUrl() {
    return getLocation();
  }
}
