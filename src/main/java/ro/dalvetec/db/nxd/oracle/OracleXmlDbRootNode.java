/*
 * Builds the children of the Oracle XML DB tree root from the base node's list, and when the list
 * is not filtered puts a new XML schema repository node, parented to this root, at its front.
 */
package ro.dalvetec.db.nxd.oracle;

import java.util.List;

import ro.dalvetec.db.core.ConnectionException;
import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.nxd.XmlSession;
import ro.dalvetec.db.xmldb.oracle.XmlDbRootNode;

/**
 * The root of {@link OracleSession}'s tree: {@link XmlDbRootNode}'s children, its XML schema repository first.
 */
public class OracleXmlDbRootNode extends XmlDbRootNode {

  public OracleXmlDbRootNode(XmlSession session, String name) {
    super(session, name);
  }

  @Override
  public List getInternalList(boolean filter) throws DatabaseException, ConnectionException {
    List list = super.getInternalList(filter);
    if (!filter) {
      XmlSchemasRepositoryNode repository = new XmlSchemasRepositoryNode((DataSourceContext) getSession());
      repository.setParent(this);
      // Inserting at index 0 shifts the inherited children down, so the repository is shown first;
      // a new repository node is made on each call.
      list.add(0, repository);
    }
    return list;
  }
}
