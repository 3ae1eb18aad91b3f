package ro.dalvetec.db.core;

/**
 * A place in a database chosen by the user, e.g. the target of a drop.
 */
public interface DBLocator {

  /**
   * @return The path of the place, e.g. <code>/db/a</code>.
   */
  String getXPathExpression();
}
