/*
 * Represents one XML schema registered in an Oracle database as a leaf node of the data source
 * tree, labelled with its schema URL and whether it is local or global. It has no children. Move,
 * refresh and copy are turned off. Viewing builds a URL from the scope flag and the encoded schema
 * URL and opens it as XSD text. Unregistering asks the user to confirm, then runs an anonymous
 * PL/SQL block that deletes the schema with the cascade option. Failures from either action are
 * shown to the user as an error message, not thrown.
 */
package ro.dalvetec.db.xmldb.oracle;

import java.io.IOException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.PathUtils;
import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.model.DataSourceNode;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.core.OperationException;
import ro.dalvetec.db.actions.CopyAction;
import ro.dalvetec.db.actions.MoveAction;
import ro.dalvetec.db.actions.RefreshAction;
import ro.dalvetec.db.nodeactions.DatabaseAction;
import ro.dalvetec.db.nodeactions.NodeAction;
import ro.dalvetec.db.nodeactions.UnregisterXmlSchemaAction;
import ro.dalvetec.db.nodeactions.ViewAction;
import ro.dalvetec.db.nxd.XmlSchemaComponent;

public class XmlSchemaNode extends DataSourceNode {

  // ============= Instance fields =============
  
  /**
   * The XML component represented by the node.
   */
  private XmlSchemaComponent component = null;

  // ============= Static methods =============

  static void dropXmlSchema(Connection connection, String schemaUrl) throws SQLException {
    // The schema URL is bound as a parameter rather than joined into the PL/SQL text, so quotes in
    // it cannot break the block.
    try (CallableStatement statement = connection.prepareCall(
        "BEGIN\n" +
        "DBMS_XMLSchema.deleteSchema(?, DBMS_XMLSchema.delete_cascade);\n" +
        "END;")) {
      statement.setString(1, schemaUrl);
      statement.execute();
    }
  }

  // ============= Constructors =============

  public XmlSchemaNode(DataSourceContext context, XmlSchemaComponent component) {
    super(context);
    this.component = component;
  }

  // ============= Instance methods =============

  public List getInternalList(boolean refresh)
      throws DatabaseException, OperationException {
    // A new empty list is returned on every call, with or without refresh, which matches
    // allowsChildren returning false.
    return new ArrayList();
  }

  public String getIconID() {
    return "xmlSchemaComp";
  }

  /**
   * Returns the schema name followed by its scope.
   */
  public String getName() {
    return component.getSchemaUrl() + " " +
        "(" + (component.isLocal()
               ? messages.getString("Local")
               : messages.getString("Global")) + ")";
  }

  public DatabaseAction getDoubleClickAction() {
    return getAction(ViewAction.class);
  }

  /**
   * @see ro.dalvetec.db.model.DataSourceNode#getAction(Class)
   */
  @Override
  public DatabaseAction getAction(Class cls) {
    // Returning null for these action classes turns them off for this node, before the superclass
    // gets a chance to supply them.
    if (MoveAction.class.equals(cls) ||
        RefreshAction.class.equals(cls) ||
        CopyAction.class.equals(cls)){
      return null;
    }
    else if (ViewAction.class.equals(cls)) {
      return new NodeAction(this, true) {
        public Boolean perform() {
          try {
            // The path starts with the scope flag, so a local schema whose URL is a.xsd gives
            // "true/" followed by the encoded form of a.xsd.
            String encodedPathToSchema = (component.isLocal() ? "true" : "false") + "/"
                + PathUtils.encodeName(component.getSchemaUrl());
            URL url = PathUtils.getSchemaUrl(
                getDataSourceContext().getSessionInfo(),
                encodedPathToSchema,
                false);
            urlOpener.open(url, "text/xsd");
            return true;
          }
          catch (IOException e) {
            presentMessage(new ErrorMessage(e, getTitle()));
            // An IOException from building or opening the URL is reported to the user and turned
            // into false, so perform never throws it.
            return false;
          }
        }
      };
    }
    else if (UnregisterXmlSchemaAction.class.equals(cls)) {
      return new UnregisterAction();
    }

    // Any other action class falls through to the default actions of the superclass.
    return super.getAction(cls);
  }

  public boolean allowsChildren() {
    return false;
  }

  // ============= Inner classes =============

  private class UnregisterAction implements UnregisterXmlSchemaAction {

    public int getOrder() {
      return 6;
    }

    /**
     * Returns the action title.
     *
     * @return the action title.
     */
    public String getTitle() {
      return messages.getString("Unregister");
    }

    /**
     * Return action name.
     */
    public String getName() {
      return "Unregister";
    }

    /**
     * Returns the icon id.
     *
     * @return the icon id.
     */
    public String getIconId() {
      return null;
    }

    public Boolean perform() {
      // Only a result of 0 from the confirm dialog goes on to drop the schema; any other answer
      // skips the database and returns false.
      if (getDataSourceContext().getDialogsProvider().showConfirmDialog(
              messages.getString("Are_you_sure_you_want_to_delete")) == 0) {
        // This cast assumes the data source context is also a JdbcSession.
        Connection connection = ((JdbcSession)getDataSourceContext()).getJdbcConnection();
        try {
          dropXmlSchema(connection, component.getSchemaUrl());
          return true;
        }
        catch (SQLException ex) {
          // After a failed drop the error is shown, and control reaches the final return false.
          presentMessage(new ErrorMessage(ex, getTitle()));
        }
      }
      return false;
    }
  }
}
