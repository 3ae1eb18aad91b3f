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
   * @param name Content name.
   * @param tokenType Node type.
   */
  public DatabaseFolder(TreeNode parent, String name, String tokenType) {
    super(parent, name, tokenType);
  }

  @Override
  public List getInternalList(boolean recursive) throws NodeException, DBException {

    List internalList = super.getInternalList(recursive);
    
    // Do not add the folder in the system schemas
    if(!recursive && !schemaName.startsWith("sys")) {
      XmlSchemasRepository repository = 
          new XmlSchemasRepository(getSession(), databaseName, schemaName);
      repository.setParent(this);
      // Inserting at index 0 keeps the repository node ahead of the inherited children.
      internalList.add(0, repository);
    }

    return internalList;
  }    

}
