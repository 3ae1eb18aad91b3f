package ro.dalvetec.db.nxd.query;

/**
 * One item of a query's result.
 */
public interface ResultItem {

  /**
   * @return The item serialized: the markup of a node, the text of an atomic value.
   */
  String getStringValue() throws QueryException;
}
