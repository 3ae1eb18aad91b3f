package ro.dalvetec.db.nxd;

/**
 * An XML schema collection: its id, the relational schema that owns it and its name.
 */
public interface XmlSchemaCollection {

  String getId();

  /**
   * The relational schema that owns the collection, not an XML schema.
   */
  String getSchemaName();

  String getName();
}
