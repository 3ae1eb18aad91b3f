package ro.dalvetec.db.nxd;

/**
 * One document of an XML schema.
 */
public interface XmlSchemaComponentInfo {

  /**
   * The location the schema knows the document by, as opposed to getFilePath.
   */
  String getSchemaLocation();

  /**
   * @return The local file of the document, when it is registered from one.
   */
  String getFilePath();

  /**
   * @return <code>true</code> for the schema's primary document.
   */
  boolean isPrimary();
}
