package ro.dalvetec.db.model;

/**
 * An item of the database tree.
 */
public interface TreeItem {

  /**
   * @return The name shown in the tree.
   */
  String getName();
}
