package ro.dalvetec.db.nxd;

import java.util.List;

/**
 * A {@link SchemaRegistrationInfo} under the names the schema collection nodes use.
 */
public class XmlSchemaDefinition extends SchemaRegistrationInfo {

  public XmlSchemaDefinition(String name, List filePaths) {
    super(name, filePaths);
  }

  /**
   * Same list as getFiles; it holds the file paths as Strings.
   */
  public List getFilePaths() {
    return getFiles();
  }
}
