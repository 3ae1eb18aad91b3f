package ro.dalvetec.db.nxd.db2;

import com.ibm.db2.jcc.DB2Xml;

import java.sql.ResultSet;
import java.sql.SQLException;

import ro.dalvetec.db.QueryResult;
import ro.dalvetec.db.SQLOptions;
import ro.dalvetec.db.core.MessagePresenter;

/**
 * The rows of a DB2 table: XML cells are kept as {@link DB2XmlData}.
 */
public class DB2QueryResult extends QueryResult {

  /**
   * @param rs The rows.
   * @param query The query that selected them.
   * @param presenter Presenter for messages.
   * @param columnNames The table's columns, as last read.
   * @param sqlOptions The introspection options.
   * @param maxRows The most rows read, 0 for all.
   * @param keyColumns The key columns, <code>null</code> for the primary key.
   * @param parameters The query's parameters.
   */
  public DB2QueryResult(ResultSet rs, String query, MessagePresenter presenter, String[] columnNames,
      SQLOptions sqlOptions, int maxRows, String[] keyColumns, String[] parameters) {
    super(rs, null);
  }

  /**
   * Every cell is read with getObject, and only the driver's DB2Xml objects are replaced; the
   * sqlType argument is not consulted.
   */
  @Override
  public Object readValue(int column, int sqlType) throws SQLException {
    Object value = getResultSet().getObject(column);
    // The XML is copied out as a string into DB2XmlData, so the cell keeps its text without
    // holding the driver object.
    return value instanceof DB2Xml ? new DB2XmlData(((DB2Xml) value).getDB2String()) : value;
  }
}
