/*
 * A tree node for a path in a MarkLogic database: a URI ending with '/' is a directory whose
 * children are loaded on request, and any other URI is a leaf document. Children come from a query
 * run on the connection's current port, which evaluates directory-properties inside the node's
 * database and returns each child's properties URI. Each URI becomes a child node sharing the
 * connection and database ID. The node cannot be edited or removed; creating under it returns null
 * and deleting does nothing.
 */
package ro.dalvetec.db.nxd.marklogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import com.marklogic.xcc.exceptions.RequestException;

import ro.dalvetec.db.core.OperationException;
import ro.dalvetec.db.core.QueryContext;
import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.nxd.AbstractNode;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.dalvetec.ui.UIContext;

/**
 * A directory of a MarkLogic database, or a document when its path does not end with '/'. A directory's
 * children are the directories and documents that have properties in it.
 */
public class DatabaseItem extends AbstractNode {

  /**
   * The URIs of the children's properties in the database, directories ending with '/'.
   */
  private static final String childrenQuery = "xquery version \"1.0-ml\";\n"
      + "declare variable $database as xs:string external;\n"
      + "declare variable $path as xs:string external;\n"
      + "xdmp:eval('declare variable $path as xs:string external;\n"
      + "  for $properties in xdmp:directory-properties($path, \"1\") return xdmp:node-uri($properties)',\n"
      + "  (xs:QName(\"path\"), $path),\n"
      + "  <options xmlns=\"xdmp:eval\"><database>{xs:unsignedLong($database)}</database></options>)";

  protected final MarkLogicConnection connection;

  protected final String rootName;

  protected final String rootPath;

  protected final String databaseId;

  /**
   * @param parent The controller.
   * @param connection The connection.
   * @param rootName The name shown.
   * @param rootPath The directory's or the document's URI.
   * @param databaseId The database's ID.
   */
  public DatabaseItem(DatabaseController parent, MarkLogicConnection connection, String rootName, String rootPath,
      String databaseId) {
    super(parent);
    this.connection = connection;
    this.rootName = rootName;
    this.rootPath = rootPath;
    this.databaseId = databaseId;
    // The icon is chosen once from the trailing '/', the same test getInternalList uses to decide
    // whether there are children.
    iconId = rootPath.endsWith("/") ? "mlDirectory" : "mlDocument";
  }

  @Override
  public String getName() {
    return rootName;
  }

  @Override
  public String getTooltip() {
    return rootPath;
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public boolean isRemovable() {
    return false;
  }

  @Override
  public String createResource(QueryContext queryContext, UIContext uiContext)
      throws DatabaseException, OperationException {
    return null;
  }

  @Override
  public String createCollection(QueryContext queryContext, UIContext uiContext)
      throws DatabaseException, OperationException {
    return null;
  }

  @Override
  public void deleteItem() throws DatabaseException {
  }

  @Override
  public List getInternalList(boolean forceLoad) throws DatabaseException, OperationException {
    List children = new ArrayList();
    // A node without a database ID, such as a server root whose server has no content database, or
    // a document path, has no children, so no query is run.
    if (databaseId == null || !rootPath.endsWith("/")) {
      return children;
    }
    Map variables = new HashMap(2);
    variables.put(new ParamDescriptor("database"), databaseId);
    variables.put(new ParamDescriptor("path"), rootPath);
    try {
      // evaluate always returns an XdmValueVariable, and its value is taken as the array of result
      // items, one per child URI.
      XdmValueVariable uris = (XdmValueVariable) connection.createQueryEvaluator().evaluate(childrenQuery, variables);
      for (XdmValueVariable uri : (XdmValueVariable[]) uris.getValue()) {
        String path = uri.getStringValue();
        // The name is the URI after the parent path with every '/' removed: for rootPath "/docs/"
        // the URI "/docs/img/" gives "img" and "/docs/a.xml" gives "a.xml". Each child keeps the
        // full URI as its path, so a directory child queries its own level.
        String name = path.substring(rootPath.length()).replace("/", "");
        DatabaseItem child = new DatabaseItem(getController(), connection, name, path, databaseId);
        child.setParent(this);
        children.add(child);
      }
    } catch (RequestException | TransformerException e) {
      throw new DatabaseException(e);
    }
    return children;
  }
}
