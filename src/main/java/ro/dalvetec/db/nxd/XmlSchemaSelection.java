package ro.dalvetec.db.nxd;

/**
 * The registered XML schema a document is validated against.
 */
public class XmlSchemaSelection {

  private final XmlSchemaInfo schema;

  public XmlSchemaSelection(XmlSchemaInfo schema) {
    this.schema = schema;
  }

  /**
   * @return The clause of <code>XMLVALIDATE</code> that names the schema, e.g.
   *         <code>ACCORDING TO XMLSCHEMA ID "S"."N"</code>.
   */
  public String getValidationClause() {
    // Double quotes inside a name are doubled, as SQL quoted identifiers need: A"B gives "A""B".
    // Neither name may be null.
    return "ACCORDING TO XMLSCHEMA ID \"" + schema.getSchemaName().replace("\"", "\"\"") + "\".\""
        + schema.getName().replace("\"", "\"\"") + "\"";
  }
}
