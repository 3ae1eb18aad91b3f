package ro.dalvetec.db.xmldb.oracle;

import java.util.List;

import ro.dalvetec.db.core.ConnectionException;
import ro.dalvetec.db.model.ConnectionNode;
import ro.dalvetec.db.model.DatabaseConnection;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.JdbcDatabaseConnection;

public class XmlDbRootNode extends ConnectionNode {

  /**
   * Constructor.
   * 
   * @param connection
   *          The database connection.
   * @param name
   *          Its name.
   */
  public XmlDbRootNode(JdbcDatabaseConnection connection, String name) {
    super(connection, name);
  }

  /**
   * Creates a child node.
   * @param manager - the parent context
   * @param name    - the name of the child node.
   * @return the created child node.
   */
  @Override
  protected DatabaseNode createItem(DatabaseConnection manager, String name) {
    // Each child name becomes a table model factory bound to this connection and this node's name.
    XmlTableModelFactory factory = new XmlTableModelFactory(getDatabaseConnection(), getNodeName(), name);
    factory.setParent(this);
    return factory;
  }

  @Override
  public List getInternalList(boolean filter) throws DatabaseException, ConnectionException {
    List list = super.getInternalList(filter);
    
    // With no filter the two repositories are put before the other children; the second
    // insert at index 0 puts XmlRepository first and XmlSchemasRepository second.
    if (!filter) {
      XmlSchemasRepository schemasRepository = new XmlSchemasRepository(getDatabaseConnection());
      schemasRepository.setParent(this);
      list.add(0, schemasRepository);

      XmlRepository xmlRepository = new XmlRepository(getDatabaseConnection());
      xmlRepository.setParent(this);
      list.add(0, xmlRepository);
    }
    
    return list;
  }
}
