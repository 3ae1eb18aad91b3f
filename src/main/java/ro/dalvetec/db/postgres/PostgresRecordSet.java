package ro.dalvetec.db.postgres;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.db.JdbcRecordSet;
import ro.dalvetec.db.ResultSetMode;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.session.DBSession;

/**
 * Record set for PostgreSQL tables with XML columns.
 */
public class PostgresRecordSet extends JdbcRecordSet {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(PostgresRecordSet.class.getName());


  /**
   * Creates a new record set.
   * 
   * @param rs {@link ResultSet} wrapped object 
   * @param session {@link DBSession} session object
   * @param presenter Presenter for simplified error/warning messages.
   * @param mode The {@link ResultSetMode} used for this instance.
   * @param catalogName The catalog name (can be <code>null</code>)
   * @param fetchSize Fetch size for next instances of JDBC {@link ResultSet}.
   * @param dataTypes Column data types (not used).
   * @throws SQLException Data acces error
   */
  public PostgresRecordSet(
      final ResultSet rs,
      DBSession session,
      final DBMessagePresenter presenter,
      final ResultSetMode mode,
      final String catalogName,
      final int fetchSize,
      final List<Integer> dataTypes) throws SQLException {
    // The dataTypes list is accepted for signature compatibility but is not passed on.
    super(rs, session, presenter, mode, catalogName, fetchSize);
  }


  /**
   * Sets the given object, as a String, as a parameter of type {@link java.sql.Types#OTHER}.
   * 
   * @param parameterIndex The parameter index.
   * @param preparedStatement The statement.
   * @param object The value, can be <code>null</code>.
   */
  protected void setXmlParameter(
      final int parameterIndex,
      final PreparedStatement preparedStatement,
      final Object object) throws SQLException {
    // A null value stays null, so the statement sends SQL NULL rather than the text "null".
    String objStr = null;
    if (object != null) {
      objStr = String.valueOf(object);
    }

    // Types.OTHER leaves the type to the server, so the text can be bound to an xml column without
    // an explicit cast.
    preparedStatement.setObject(parameterIndex, objStr, java.sql.Types.OTHER);
  }


  /**
   *  Update a cell. If the default update fails, the value is parsed with XMLPARSE.
   * 
   * @param columnIndex 1-based
   * @param objectToUpdate Text (String)
   * @param row The row whose key identifies the record to update.
   */
  @Override
  protected void updateXmlCell(
      final int columnIndex,
      final Object objectToUpdate,
      final int row) throws SQLException {

    // The default update is tried first; only when it throws is the value re-sent through
    // XMLPARSE.
    try {
      super.updateXmlCell(columnIndex, objectToUpdate, row);
    } catch (SQLException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Error commiting with IS CONTENT ", e);
      }

      // XMLPARSE(DOCUMENT ...) accepts only a single well-formed document, so this retry fails
      // again for fragment content.
      StringBuilder query = new StringBuilder()
          .append("UPDATE ")
          .append(getTableName())
          .append(" SET ")
          .append(getSqlColumnName(columnIndex))
          .append(" = XMLPARSE(DOCUMENT ?)")
          .append(" WHERE ")
          .append(getRowCondition());

      try (PreparedStatement statement = connection.prepareStatement(query.toString())) {
        
        // The new value is always the first placeholder, ahead of the row condition.
        final int statementParIndex = 1;
        if (getColumnDataType(columnIndex) == xmlDataType) {
          setXmlParameter(statementParIndex, statement, objectToUpdate);
        } else {
          statement.setObject(statementParIndex, objectToUpdate, getColumnSqlType(columnIndex));
        }
        
        // The row key parameters follow the value parameter.
        setRowKeyParameters(statement, 2, row);
        statement.executeUpdate();
      }
    }
  }

  /**
   * Insert row. 
   * 
   * @param newValues New values for this row-
   */
  @Override
  public synchronized void insertRow(final Object newValues[]) throws SQLException {
    // The default insert is tried first; on failure every XML column is re-sent through XMLPARSE.
    try {
      super.insertRow(newValues);
    } catch (SQLException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Invalid content with CONTENT ", e);
      }

      StringBuilder insertQuery = new StringBuilder();
      insertQuery.append("insert into ").append(tableName).append(" (");

      //Append column names
      for (int nCnt = 1; nCnt < getColumnCount(); nCnt++) {
        if (nCnt > 1) {
          insertQuery.append(", ");
        }
        insertQuery.append(getSqlColumnName(nCnt));
      }
      // Append question mark place holders:
      insertQuery.append(") values (");
      // For example, if getColumnCount() returns 3 and column 2 is XML, this appends
      // "?,XMLPARSE(DOCUMENT ?)".
      for (int nCnt = 1; nCnt < getColumnCount(); nCnt++) {
        //<- append question marks according to the column type
        String columnPlace = "?";
        if (getColumnDataType(nCnt) == xmlDataType) {
          columnPlace = "XMLPARSE(DOCUMENT ?)";
        }

        if (nCnt == 1) {
          insertQuery.append(columnPlace);
        } else {
          insertQuery.append("," + columnPlace);
        }
      }
      insertQuery.append(")");

      try (PreparedStatement stmt = connection.prepareStatement(insertQuery.toString())) {
        for (int nCnt = 1; nCnt < getColumnCount(); nCnt++) {
          if (getColumnDataType(nCnt) == xmlDataType) {
            // The parameter index equals the column index because the placeholders were appended
            // in the same order.
            setXmlParameter(nCnt, stmt, newValues[nCnt]);
          } else {
            stmt.setObject(nCnt, newValues[nCnt], columnMetadata.getSqlType(nCnt));
          }
        }
        stmt.executeUpdate();
      }
    }
  }
}
