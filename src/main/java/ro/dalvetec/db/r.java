package ro.dalvetec.db;

/**
 * {@link ModelParams} under the name the obfuscated sessions use.
 */
public class r extends ModelParams {

  public r(String catalog, String schema, String table) {
    super(catalog, schema, table);
  }
}
