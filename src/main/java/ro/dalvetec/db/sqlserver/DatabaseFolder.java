package ro.dalvetec.db.sqlserver;

import java.util.List;

import ro.dalvetec.db.core.DBException;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.db.tree.SchemaFolder;
import ro.dalvetec.db.tree.TreeNode;

/**
 * Sql server database folder.
 *
 */
public class DatabaseFolder extends SchemaFolder {

  /**
   * Creates the folder.
   * @param parent Parent node.
   * @param databaseName The database.
   * @param schemaName The schema.
   */
  public DatabaseFolder(TreeNode parent, String databaseName, String schemaName) {
    super(parent, databaseName, schemaName);
  }

  @Override
  public List getInternalList(boolean tablesOnly) throws NodeException, DBException {

    List internalList = super.getInternalList(tablesOnly);
    
    // Do not add the folder in the system schemas
    if(!tablesOnly && !schemaName.startsWith("sys")) {
      XmlSchemasRepository repository = 
          new XmlSchemasRepository(getSession(), databaseName, schemaName);
      repository.setParent(this);
      // Inserting at index 0 keeps the repository node ahead of the inherited children.
      internalList.add(0, repository);
    }

    return internalList;
  }    

}
