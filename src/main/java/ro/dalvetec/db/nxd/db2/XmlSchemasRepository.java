package ro.dalvetec.db.nxd.db2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import ro.dalvetec.db.DBUtil;
import ro.dalvetec.db.actions.DBAction;
import ro.dalvetec.db.actions.RegisterSchemaAction;
import ro.dalvetec.db.core.DBCoreException;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.nodes.ContainerNode;
import ro.dalvetec.db.nodes.JdbcSession;
import ro.dalvetec.db.nodes.NodeException;
import ro.dalvetec.db.nodes.NodeSession;
import ro.dalvetec.db.nxd.SchemaRegisterData;
import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.db.nxd.XmlSchemaInfo;
import ro.dalvetec.db.xsr.db2.XmlSchemaNode;

/**
 * The repository node for XML schemas.
 *
 */
public class XmlSchemasRepository extends ContainerNode {
  /** The display name of the repository node. */
  private static final String REPOSITORY_NAME = "XML Schemas Repository";

  /**
   * The upper case name of the relational schema this repository belongs to.
   */
  private String repositoryName = null;


  /**
   * Constructor.
   *
   * @param parent Catalog.
   * @param schemaName Schema name.
   */
  public XmlSchemasRepository(NodeSession parent, String schemaName) {
    super(parent);
    // The name is trimmed and upper-cased so that it matches the objectschema values used in the
    // catalog queries and the procedure calls.
    this.repositoryName = schemaName.trim().toUpperCase();
  }

  /**
   * Returns xml schemas list from the repository.
   *
   * @see ro.dalvetec.db.nodes.ContainerNode#getInternalList(boolean)
   */
  @Override
  public List getInternalList(boolean showHidden) throws NodeException, DBCoreException {
    DB2Session session = (DB2Session)getSession();
    List xmlSchemas = new ArrayList();
    try {
      List schemas = session.getXmlSchemas(repositoryName);
      for (Iterator iterator = schemas.iterator(); iterator.hasNext();) {
        XmlSchemaInfo schema = (XmlSchemaInfo) iterator.next();
        XmlSchemaNode element = new XmlSchemaNode(getSession(), schema);
        element.setParent(this);
        xmlSchemas.add(element);
      }
    } catch (SQLException e) {
      throw new NodeException(e, this);
    }
    return xmlSchemas;
  }

  /**
   * @see ro.dalvetec.db.nodes.ContainerNode#getIconID()
   */
  public String getIconID() {
    return "xmlSchemasRepo";
  }

  /**
   * Check if the current repository has a registered schema with a specific name.
   *
   * @param name The schema name.
   *
   * @return <code>true</code> one schema with such name exists <code>false</code> otherwise.
   * @throws NodeException
   * @throws DBCoreException
   */
  boolean containsSchema(String name) throws NodeException, DBCoreException {
    List res = getInternalList(false);
    for (Iterator iterator = res.iterator(); iterator.hasNext();) {
      XmlSchemaNode schema = (XmlSchemaNode) iterator.next();
      // Names are compared without regard to case. This runs a new catalog query on every call.
      if(name.equalsIgnoreCase(schema.getName())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Register from db data.
   *
   * @param registerData The schema register data.
   * @throws SQLException
   * @throws IOException
   */
  private void registerSchema(SchemaRegisterData registerData) throws SQLException, IOException {
    // Call the XSR_REGISTER db2 stored procedure to register the XML schema.
    callRegisterProcedure(registerData.getObjectName(), registerData.getSchemaLocation(), registerData.getMainSchemaFile().getPath());

    // Add secondary schema's components.
    if(!registerData.getComponents().isEmpty()) {
      for (Iterator iterator = registerData.getComponents().iterator(); iterator.hasNext();) {
        XmlSchemaComponent component = (XmlSchemaComponent) iterator.next();
        addSchemaDocument(registerData.getObjectName() , component.getSchemaLocation(), component.getFilePath());
      }
    }

    // Add schema comment.
    String schemaComment = registerData.getComment();
    if(schemaComment != null && !"".equals(schemaComment)) {
      addSchemaComment(registerData.getObjectName(), registerData.getComment());
    }

    // Complete the registration of the schema.
    completeRegistration(registerData.getObjectName(), registerData.isFailDefaults());
  }

  /**
   * Call XSR_REGISTER stored procedure.
   *
   * @param objectName The XML schema object name.
   * @param schemaLocation The primary schema location.
   * @param mainSchemaFile The primary file.
   * @throws SQLException
   * @throws IOException
   */
  private void callRegisterProcedure(String objectName, String schemaLocation, String mainSchemaFile)  throws SQLException, IOException {
    // XSR_REGISTER(<repositoryname>, <objectName>, <schemaLocation>, <doc>, <docprops>)
    String callProcedure = "CALL SYSPROC.XSR_REGISTER(?,?,?,?,NULL)";
    CallableStatement callableStatement = ((JdbcSession) getSession())
    .getJdbcConnection().prepareCall(callProcedure);
    try {
      // Object schema.
      callableStatement.setString(1, repositoryName);
      // Xml schema object name.
      callableStatement.setString(2, objectName);
      // Xml schema location.
      callableStatement.setString(3, schemaLocation);
      try (FileInputStream fis = new FileInputStream(mainSchemaFile)) {
        // The file length is cast to int, so a file of 2 GB or more would give a wrong size to
        // setBinaryStream.
        int size = (int) fis.getChannel().size();
        InputStream is = new BufferedInputStream(fis);
        callableStatement.setBinaryStream(4, is, size);
        // <doc>
        callableStatement.execute();
      }
    } finally {
      if(callableStatement != null) {
        callableStatement.close();
      }
    }
  }

  /**
   * Add a secondary XML schema document.
   *
   * @param objectName The XML schema object name.
   * @param schemaLocation The secondary schema location.
   * @param xmlSchemaFile The secondary schema file.
   * @throws SQLException -
   * @throws IOException
   */
  private void addSchemaDocument(String objectName, String schemaLocation, String xmlSchemaFile)  throws SQLException, IOException {
    // XSR_ADDSCHEMADOC(<repositoryname>, <objectName>, <schemaLocation>, <doc>, <docprops>)
    Connection connection = ((JdbcSession) getSession()).getJdbcConnection();
    File schema = new File(xmlSchemaFile);
    try (FileInputStream inputStream = new FileInputStream(schema)) {
      String callProcedure = "CALL SYSPROC.XSR_ADDSCHEMADOC(?,?,?,?,NULL)";
      try (CallableStatement callableStatement = connection.prepareCall(callProcedure)) {
        // Repository name.
        callableStatement.setString(1, repositoryName);
        // Xml schema object name.
        callableStatement.setString(2, objectName);
        // Xml schema location.
        callableStatement.setString(3, schemaLocation);
        // Input stream.
        callableStatement.setBinaryStream(4, inputStream, (int) schema.length());
        //<doc>
        callableStatement.execute();
      }
    }
  }

  /**
   * Complete the registration of the schema.
   *
   * @param objectName The object name of the registered schema.
   * @param failDefaultsFlag Fail defaults flag.
   * @throws SQLException
   */
  private void completeRegistration(String objectName, boolean failDefaultsFlag) throws SQLException {
    // XSR_COMPLETE(<repositoryname>, <objectname>, <isSuccess>, <failDefaultFlag>)
    String xsr_complete = "CALL SYSPROC.XSR_COMPLETE(?,?,NULL,?)";
    CallableStatement call_xsr_complete = ((JdbcSession) getSession()).getJdbcConnection().prepareCall(xsr_complete);

    try {
      // Repository name.
      call_xsr_complete.setString(1 , repositoryName);
      // The object name of the registered schema.
      call_xsr_complete.setString(2 , objectName);
      // The flag is passed to XSR_COMPLETE as 1 for true and 0 for false.
      call_xsr_complete.setInt   (3 , failDefaultsFlag ? 1 : 0);
      call_xsr_complete.execute();
    } finally {
      if(call_xsr_complete != null) {
        call_xsr_complete.close();
      }
    }
  }

  /**
   * Add a description to the schema.
   *
   * @param objectName The object name.
   * @param comment The comment to be added.
   * @throws SQLException
   */
  private void addSchemaComment(String objectName, String comment) throws SQLException {
    // COMMENT ON XSROBJECT QA.TMASCHEMA2 IS 'sample comment'
    Connection connection = ((JdbcSession) getSession()).getJdbcConnection();
    // The identifiers are quoted through DBUtil, and single quotes in the comment are doubled, so
    // O'Neil becomes 'O''Neil'.
    StringBuilder builder = new StringBuilder()
    .append("COMMENT ON XSROBJECT ")
    .append(DBUtil.quoteIdentifier(repositoryName,connection.getMetaData()))
    .append(".")
    .append(DBUtil.quoteIdentifier(objectName.toUpperCase(),connection.getMetaData()))
    .append(" IS '")
    .append(comment.replaceAll("'", "''"))
    .append("'");
    try (Statement stm = connection.createStatement()){
      stm.executeUpdate(builder.toString());
    }
  }

  /**
   * Override the method in order to get the "Register XML Schema..." action on the repository.
   *
   * @see ro.dalvetec.db.nodes.ContainerNode#getAction(java.lang.Class)
   */
  @Override
  public DBAction getAction(Class actionClass) {
    if(RegisterSchemaAction.class.equals(actionClass)) {
      return new RegisterAction();
    }

    return super.getAction(actionClass);
  }

  /**
   * Return the repository name.
   *
   * @see ro.dalvetec.db.nodes.ContainerNode#getName()
   */
  @Override
  public String getName() {
    return REPOSITORY_NAME;
  }

  /**
   * @see ro.dalvetec.db.nodes.ContainerNode#getSortOrder()
   */
  @Override
  protected int getSortOrder() {
    // A negative sort order is used so this node sorts before its sibling nodes.
    return -1;
  }

  /**
   * The register xml schema action.
   *
   */
  private class RegisterAction implements RegisterSchemaAction {

    /**
     * {@inheritDoc}
     * @see ro.dalvetec.db.actions.DBAction#getActionType()
     */
    public int getActionType() {
      // 6 is the action type code expected by DBAction consumers.
      return 6;
    }

    /**
     * {@inheritDoc}
     * @see ro.dalvetec.db.actions.DBAction#getDisplayName()
     */
    public String getDisplayName() {
      return messages.getString("Register")+"...";
    }

    /**
     * {@inheritDoc}
     * @see ro.dalvetec.db.actions.DBAction#getActionId()
     */
    public String getActionId() {
      return "Register";
    }

    /**
     * {@inheritDoc}
     * @see ro.dalvetec.db.actions.DBAction#getTooltip()
     */
    public String getTooltip() {
      return null;
    }

    /**
     * {@inheritDoc}
     * @see ro.dalvetec.db.actions.DBAction#perform()
     */
    public boolean perform() {
      Connection connection = ((JdbcSession) getSession()).getJdbcConnection();
      // Show to the user a dialog containing the fields needed to register a schema.
      SchemaRegisterData registerData =
        XmlSchemasRepository.this.getSession().getDialogsProvider().showRegisterSchemaDialog();
      if( registerData != null) {
        try {
          // If an schema with the same name already exists.
          if(containsSchema(registerData.getObjectName())) {
            // User options 0 - yes, 1 - no
            int option =
              XmlSchemasRepository.this.getSession().getDialogsProvider()
              .showConfirmation(messages.getString("Duplicate_xml_schema_drop_and_register"));
            // Stop unless the user wants to drop the existing xml schema.
            if(option != JOptionPane.YES_OPTION) {
              return false;
            }

            // Unregister the existed xml schema.
            XmlSchemaNode.dropXsrObject(connection, repositoryName, registerData.getObjectName().toUpperCase());
          }
        } catch (Exception e) {
          // Show the cause of the exception - typically db2 exception - and register nothing.
          XmlSchemasRepository.this
            .presentMessage(new DBMessage(e, this.getDisplayName()));
          return false;
        }

        try {
          // Register from form data.
          registerSchema(registerData);
        } catch (Exception e) {
          // If any step of registration fails, the schema is dropped so that no incomplete
          // registration is left in the repository.
          XmlSchemasRepository.this.presentMessage(
              new DBMessage(
                2,
                " Register failed: " + e.getMessage() + " Schema will be unregistered.",
                messages.getString("Register")));
          try {
            // Unregister the xml schema.
            XmlSchemaNode.dropXsrObject(connection, repositoryName, registerData.getObjectName().toUpperCase());
          } catch (Exception ee) {
            // Show the cause of the exception - typically db2 exception.
            XmlSchemasRepository.this
              .presentMessage(new DBMessage(ee, messages.getString("Register")));
          }

          return false;
        }

        return true;
      }
      return false;
    }
  }
}
