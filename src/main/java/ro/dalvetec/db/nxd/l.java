package ro.dalvetec.db.nxd;

/**
 * {@link XmlSchemaComponent} under the names the obfuscated sessions use: <code>f()</code> the schema's URL,
 * <code>d()</code> the URL its text is read from, <code>j()</code> whether it is local.
 */
public class l extends XmlSchemaComponent {

  public l(String schemaUrl, String url, Object namespace, Object owner, Object type, Object description,
      boolean local, Object properties) {
    super(schemaUrl, url, namespace, owner, type, description, local, properties);
  }

  public String f() {
    return getSchemaUrl();
  }

  public String d() {
    return getSourceUrl();
  }

  public boolean j() {
    return isLocal();
  }
}
