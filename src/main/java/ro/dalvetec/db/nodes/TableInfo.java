package ro.dalvetec.db.nodes;

import ro.dalvetec.db.TableDescriptor;

/**
 * A {@link TableDescriptor} under the name the connection trees use.
 */
public class TableInfo extends TableDescriptor {

  /**
   * DatabaseRootNode passes a null catalog and the connection's current schema.
   */
  public TableInfo(String catalog, String schema, String tableName) {
    super(catalog, schema, tableName);
  }
}
