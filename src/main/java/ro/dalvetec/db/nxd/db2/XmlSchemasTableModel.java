package ro.dalvetec.db.nxd.db2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.util.StringUtil;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.QueryHandler;
import ro.dalvetec.db.QueryResult;
import ro.dalvetec.db.SQLOptions;
import ro.dalvetec.db.core.MessagePresenter;
import ro.dalvetec.db.nxd.NxdSession;
import ro.dalvetec.db.nxd.SchemaAndData;
import ro.dalvetec.db.nxd.XmlSchemaSelection;
import ro.dalvetec.exml.editor.StatusMessage;
import ro.dalvetec.xml.encoding.EncodingSupport;

/**
 * DB2 table model with XML schema validation.
 *
 */
public class XmlSchemasTableModel extends DBTableModel {
  /** Logger for logging. */
  private static final Logger LOG = LogManager.getLogger(XmlSchemasTableModel.class.getName());

  /** The DB2 session. */
  private DB2Session session;

  /**
   * Constructor.
   *
   * @param docName The name of the document associated to this table.
   * @param session Session.
   * @param tableName Table name.
   * @param sqlOptions SQL intraspection processor options.
   * @param dbMessagePresenter
   * @param primaryKeys Primary keys.
   *
   * @throws SQLException
   * @throws DBException
   */
  public XmlSchemasTableModel(String docName, NxdSession session, String tableName
      , SQLOptions sqlOptions, MessagePresenter dbMessagePresenter, String[] primaryKeys)
    throws SQLException, DBException {
    super(docName, session, tableName, sqlOptions, dbMessagePresenter, primaryKeys);
    this.session = (DB2Session)session;
  }

  /**
   * Validate the cell content.
   *
   * @param rowIndex Row index.
   * @param columnIndex Column index.
   *
   * @return <code>true</code> on success (the validation passed), <code>false</code> if no schema
   * was chosen.
   *
   * @throws SQLException When the validation fails.
   *
   * @see ro.dalvetec.db.DBTableModel#validateCell(int, int)
   */
  public boolean validateCell(int rowIndex, int columnIndex)
      throws SQLException {
    messagePresenter.showStatus(new StatusMessage(resources.getString("Validating_cell_content") + " ...", false, 0));

    // Schemas from every repository are offered, because null turns off the repository filter.
    XmlSchemaSelection selectedSchema = session.getDialogsProvider().chooseXmlSchema(session.getXmlSchemas(null));
    if(selectedSchema == null) {
      messagePresenter.showStatus(new StatusMessage("", false, 0));
      return false;
    }

    try {
      // New row insert.
      if (rowIndex == tableInfo.getRowCount()) {
        String cellValue = Objects.toString(getCellValue(rowIndex, columnIndex), null);
        validateSchemaContent(cellValue, selectedSchema);
      } else {
        // The validation query.
        String query = "SELECT XMLVALIDATE(document " +
            tableInfo.getColumnName(columnIndex) + " " + selectedSchema.getValidationClause() + ") " +
            "FROM " + tableInfo.getTableName() + " " +
            "WHERE " + tableInfo.getWhereClause();

        if(LOG.isDebugEnabled()) {
          LOG.debug("Validate select is: " + query);
        }

        // If the document is invalid the statement fails and throws
        // java.sql.SQLException: [IBM][DB2/NT] SQL16004N The document is invalid.  SQLSTATE=2200M.
        try (PreparedStatement statement = session.getJdbcConnection().prepareStatement(query)) {
          // Where clause primary keys values.
          tableInfo.setKeyParameters(statement, 1, rowIndex);
          // The result set is not closed here; closing the statement closes it.
          ResultSet resultSet = statement.executeQuery();
          // Triggers the execution.
          resultSet.next();
        }
      }

      messagePresenter.showStatus(new StatusMessage(resources.getString("Cell_content_is_valid"), false, 0));
      return true;
    } catch (SQLException e1) {
      messagePresenter.showStatus(new StatusMessage(e1.getMessage(), false, 2));
      throw e1;
    }
  }

  /**
   * @see ro.dalvetec.db.DBTableModel#isCellValidationSupported()
   */
  public boolean isCellValidationSupported() {
    return true;
  }

  /**
   * Insert a cell value (xml string).
   *
   * @param rowIndex Row index.
   * @param columnIndex Column index.
   * @return <code>true</code> on success, <code>false</code> otherwise.
   *
   * @throws SQLException
   * @throws IOException
   *
   * @see ro.dalvetec.db.DBTableModel#insertCellValue(int, int)
   */
  public boolean insertCellValue(int rowIndex, int columnIndex)
      throws SQLException, IOException {
    // Get the xml schema name.
    SchemaAndData schemaAndData =
      session.getDialogsProvider().chooseXmlSchemaAndData(session.getXmlSchemas(null));
    if(schemaAndData == null) {
      return false;
    }

    // The selected schema data?
    InputStreamReader inputStreamReader = EncodingSupport.getInstance().createReader(
        schemaAndData.getData());
    String xmlStringData = IOUtil.read(inputStreamReader).toString();
    XmlSchemaSelection schema = schemaAndData.getSchema();

    // New row insert.
    String sql = null;
    // For the pending new row, the value is only validated and kept in memory. It is written to
    // the database later, when the row itself is inserted.
    if(rowIndex == tableInfo.getRowCount()) {
      if(schema != null) {
        validateSchemaContent(xmlStringData, schema);
      }
      // At the moment we can insert only all null values in the new row.
      // So we have to insert in the model otherwise will fail the next
      // insert attempt (because of the empty new row).
      newRowValues[columnIndex] = xmlStringData;
      fireTableCellUpdated(rowIndex, columnIndex);
    } else {
      // ? question mark will be set a parameter with a setXXX method
      String xmlString = "?";
      if(schema != null) {
        // Without a chosen schema the raw parameter is stored. With one, the bytes are cast to XML
        // and validated by the server inside the UPDATE.
        xmlString = "XMLVALIDATE(CAST (? AS XML) " + schema.getValidationClause() + ")";
      }

      sql = "UPDATE " + tableInfo.getTableName() + " SET " +
      tableInfo.getColumnName(columnIndex) + " = " + xmlString +
      " WHERE " + tableInfo.getWhereClause();

      try (PreparedStatement psUpdate = session.getJdbcConnection().prepareStatement(sql)){
        // The bytes are encoded with the charset the reader found, so the encoding declared inside
        // the XML still matches the bytes sent.
        byte[] xmlData = StringUtil
        .convertStringToByteArray(xmlStringData, inputStreamReader.getEncoding());
        psUpdate.setBinaryStream(1, new ByteArrayInputStream(xmlData), xmlData.length);
        // Where clause primary keys values.
        tableInfo.setKeyParameters(psUpdate, 2, rowIndex);
        psUpdate.executeUpdate();
      }

      // We don't refresh the new row because some columns are not required.
      // The new row will be refreshed, next time when user try to add
      // a new row (after current new row becomes a real row).
      tableInfo.setValueAt(xmlStringData, rowIndex, columnIndex);
    }

    return true;
  }

  /**
   * Validate the xml content against an xml schema (on the server).
   *
   * @param xmlContent Valid xml content.
   * @param schemaTable The xml schema.
   *
   * @throws SQLException db exception.
   */
  private void validateSchemaContent(String xmlContent, XmlSchemaSelection schemaTable) throws SQLException {
    String sql =
      "VALUES XMLValidate (? " + schemaTable.getValidationClause() + ")";
    try (PreparedStatement pStatement = session.getJdbcConnection().prepareStatement(sql)) {
      pStatement.setString(1, xmlContent);
      try (ResultSet rs1 = pStatement.executeQuery()) {
        // Reading the first row forces the server to run the validation; an invalid document
        // raises an SQLException.
        rs1.next();
      }
    }
  }

  /**
   * {@inheritDoc}
   * @see ro.dalvetec.db.DBTableModel#createQueryResult(ro.dalvetec.db.QueryHandler, int)
   */
  protected QueryResult createQueryResult(QueryHandler queryHandler, int maxRows) throws SQLException {
    // Generic queries use the default result; all others get a DB2QueryResult, which is given the
    // key columns and the query parameters.
    if(queryHandler.isGeneric()) {
      return super.createQueryResult(queryHandler, maxRows);
    }
    return new DB2QueryResult(
        queryHandler.getResultSet(), queryHandler.getQuery(), messagePresenter, columnNames, sqlOptions, maxRows, keyColumns, queryHandler.getParameters());
  }
}
