package ro.dalvetec.db;

/**
 * A {@link TableIdentifier} under the name the sessions use.
 */
public class ModelParams extends TableIdentifier {

  /**
   * Catalog, schema and table pass through in the order given.
   */
  public ModelParams(String catalog, String schema, String table) {
    super(catalog, schema, table);
  }
}
