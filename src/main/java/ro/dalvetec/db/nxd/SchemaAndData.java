package ro.dalvetec.db.nxd;

import java.io.File;

/**
 * A file chosen for a cell, and the XML schema it is validated against.
 */
public class SchemaAndData {

  private final File data;

  private final XmlSchemaSelection schema;

  /**
   * @param data The file.
   * @param schema The schema, <code>null</code> for no validation.
   */
  public SchemaAndData(File data, XmlSchemaSelection schema) {
    // Neither argument is checked; a null schema means the file is not validated.
    this.data = data;
    this.schema = schema;
  }

  public File getData() {
    return data;
  }

  public XmlSchemaSelection getSchema() {
    return schema;
  }
}
