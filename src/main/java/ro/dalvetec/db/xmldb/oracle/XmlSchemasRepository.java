/*
 * Gives the tree node that lists the XML schemas registered in an Oracle session and lets the user
 * register new ones. getInternalList asks the session, which must be an OracleSession, for its
 * schema components and wraps each one in an XmlSchemaNode child. Move, refresh and copy give no
 * action here; the register action asks the dialogs provider for a schema and passes it to
 * registerSchema. registerSchema reads the schema text from its source URL and runs
 * DBMS_XMLSchema.registerSchema with that text, the schema URL and the local flag.
 */
package ro.dalvetec.db.xmldb.oracle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ro.dalvetec.basic.io.IOUtil;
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
import ro.dalvetec.db.nodeactions.RegisterXmlSchemaAction;
import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.xml.encoding.EncodingReaderFactory;

/**
 * The Oracle XML schemas repository node.
 */
public class XmlSchemasRepository extends DataSourceNode {

    /**
     * The repository name.
     */
  private static final String REPOSITORY_NAME = "XML Schemas Repository";

  // ============= Static methods =============

  static void registerSchema(
            Connection connection,
            String schemaUrl,
            String location,
            boolean isLocal) throws SQLException, IOException {
      // The local flag is written into the PL/SQL block as the literal true or false; the schema
      // URL and the schema text are bound as parameters 1 and 2.
      try (CallableStatement statement =
               connection.prepareCall("BEGIN\n" +
                                      "DBMS_XMLSchema.registerSchema(?, ?, " + isLocal + ");\n" +
                                      "END;")) {
          statement.setString(1, schemaUrl);
      
          // The whole schema text is read from the location URL through a reader from
          // EncodingReaderFactory, with "UTF8" passed among its arguments, and bound as one
          // string. The reader, buffer and stream are closed in reverse order once the call has
          // run.
          try (InputStream is = new URL(location).openStream()) {
              try (BufferedInputStream bis = new BufferedInputStream(is)) {
                  try (Reader reader = EncodingReaderFactory.getInstance().createReader(bis, location, null, "UTF8", null)) {
                      statement.setString(2, IOUtil.read(reader).toString());
                      statement.execute();
                  }
              }
          }
      }
  }

  // ============= Constructors =============

  /**
   * @param context technical DB specific info for creating connections
   */
  public XmlSchemasRepository(DataSourceContext context) {
    super(context);
  }

  // ============= Instance methods =============

  public List getInternalList(boolean refresh) throws DatabaseException,
      OperationException {

    // The data source context must be an OracleSession, because only it lists schema components; a
    // SQLException from the listing is rethrown as DatabaseException for this node.
    OracleSession session =(OracleSession)getDataSourceContext();
    List result = new ArrayList();
    try {

      List components = session.getXmlSchemaComponents();

      Iterator iter = components.iterator();
      while (iter.hasNext()) {
        XmlSchemaComponent component = (XmlSchemaComponent)iter.next();
        // Each node gets this repository as its parent so it sits under it in the tree.
        XmlSchemaNode node = new XmlSchemaNode(getDataSourceContext(), component);
        node.setParent(this);
        result.add(node);
      }
    }
    catch (SQLException ex) {
      throw new DatabaseException(ex, this);
    }
    return result;
  }

  public String getIconID() {
    return "xmlSchemasRepo";
  }

  public String getName() {
    return REPOSITORY_NAME;
  }

  /**
   * @see ro.dalvetec.db.model.DataSourceNode#getAction(Class)
   */
  @Override
  public DatabaseAction getAction(Class cls) {
    // These action classes give null here, and only RegisterXmlSchemaAction gets a node-specific
    // action; any other class falls through to the superclass.
    if (MoveAction.class.equals(cls) ||
        RefreshAction.class.equals(cls) ||
        CopyAction.class.equals(cls)){
      return null;
    }
    else if (RegisterXmlSchemaAction.class.equals(cls)) {
      return new RegisterAction();
    }

    return super.getAction(cls);
  }

  protected int getMaxChildCount() {
    return -1;
  }

  /**
   * Register XML schema action.
   */
  private class RegisterAction implements RegisterXmlSchemaAction {
    public int getOrder() {
      return 6;
    }

    /**
     * Returns the action title.
     *
     * @return the action title.
     */
    public String getTitle() {
      return messages.getString("Register") + "...";
    }

    /**
     * Return action name.
     */
    public String getName() {
      return "Register";
    }

    /**
     * Returns the icon id.
     *
     * @return the icon id.
     */
    public String getIconId() {
      return null;
    }

    /**
     * Returns true only after a schema was chosen and registered. A null choice returns false
     * without touching the database, and any exception is shown as an ErrorMessage titled with
     * this action and also gives false. The context must be a JdbcSession to supply the
     * connection.
     */
    public Boolean perform() {
        try {
          XmlSchemaComponent schemaComponent = getDataSourceContext().getDialogsProvider().chooseSchema();
          if (schemaComponent != null) {
            Connection con = ((JdbcSession)getDataSourceContext()).getJdbcConnection();
            registerSchema(con,
                    schemaComponent.getSchemaUrl(),
                    schemaComponent.getSourceUrl(),
                    schemaComponent.isLocal());
            return true;
          }
        } catch (Exception ex) {
          presentMessage(new ErrorMessage(ex, getTitle()));
        }

      return false;
    }
  }
}
