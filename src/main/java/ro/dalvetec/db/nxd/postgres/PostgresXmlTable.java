package ro.dalvetec.db.nxd.postgres;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.db.BaseRowModel;
import ro.dalvetec.db.JdbcUtil;
import ro.dalvetec.db.TableMetadata;
import ro.dalvetec.db.connection.ConnectionHolder;
import ro.dalvetec.db.core.MessagePresenter;

/**
 * Row model for PostgreSQL. When storing a value fails, it retries by wrapping
 * XML values in XMLPARSE(DOCUMENT ?).
 */
public class PostgresXmlTable extends BaseRowModel {

  private static final Logger logger = LoggerFactory.getLogger(PostgresXmlTable.class.getName());

  /**
   * Constructor.
   *
   * @param rs The result set
   * @param connection the connection that will be used for persisting modifications
   * @param messagePresenter messagePresenter for showing messages to user
   * @param table The table metadata
   * @param tableName table's name
   * @param keyColumnPositions the actual columns which are part of the key to this table
   */
  public PostgresXmlTable(ResultSet rs, ConnectionHolder connection,
          MessagePresenter messagePresenter,
          TableMetadata table, String tableName, int nRow,
          List<Integer> keyColumnPositions) throws SQLException {

    super(rs, connection, messagePresenter, table, tableName, nRow);
  }


  /**
   * A null value stays null. Any other value is bound as its String.valueOf text, typed
   * Types.OTHER rather than as a character type.
   */
  protected void setXmlValue(int nParam, PreparedStatement stmt, Object value) throws SQLException {
            String valString = null;
            if (value != null) {
                valString = String.valueOf(value);
            }

            stmt.setObject(nParam, valString, Types.OTHER);
  }

  /**
   * Set the value to columns and persist this to server.
   *
   */
  @Override
  protected void updateValue(int column, Object value, int row)
      throws SQLException
  {
      try {
          // The plain update is tried first. Only when it throws is the statement rebuilt with
          // XMLPARSE(DOCUMENT ?).
          super.updateValue(column, value, row);
      } catch (SQLException e) {

            // The first exception is only logged. If the retry fails too, the retry's own
            // SQLException reaches the caller.
            logger.debug("Error commiting with IS CONTENT ", e);
          
            StringBuilder query = new StringBuilder()
            .append("UPDATE ").append(getTableName())
            .append(" SET ")
            .append(getColumnName(column))
            .append(" = XMLPARSE(DOCUMENT ?)")
            .append(" WHERE ")
            .append(getKeyCondition());

            PreparedStatement stmt = connection.prepareStatement(query.toString());
            try {
              // Kind 3 marks an XML column
              if (getColumnKind(column) == XML_KIND) {
                  setXmlValue(1, stmt, value);
              } else {
                  stmt.setObject(1, value, getColumnSqlType(column));
              }
              // Parameter 1 holds the new value, so the key condition's parameters start at index
              // 2.
              setKeyParameters(stmt, 2, row);

              stmt.executeUpdate();
            } finally {
              JdbcUtil.close(stmt);
            }

      }

  }


  /**
   * Add a new row to table.
   */
  @Override
  public synchronized void insertRow(Object obj[])
      throws SQLException
  {
    try {
        super.insertRow(obj);
    } catch (SQLException e) {
        logger.debug("Invalid content with CONTENT ", e);

        StringBuilder query = new StringBuilder();
        query.append("insert into ").append(tableName).append(" (");
        // Only columns 1 to getColumnCount() - 1 are inserted, so column 0 and obj[0] are skipped.
        // With 4 columns where column 2 is of kind 3, the text is "insert into t (a, b, c) values
        // (?,XMLPARSE(DOCUMENT ?),?)".
        for (int nColumn = 1; nColumn < getColumnCount(); ++nColumn) {
          if (nColumn > 1) {
            query.append(", ");
          }
          query.append(getColumnName(nColumn));
        }
        query.append(") values (");
        for (int nColumn = 1; nColumn < getColumnCount(); ++nColumn) {
          String placeholder = "?";

          if (getColumnKind(nColumn) == XML_KIND) {
              placeholder = "XMLPARSE(DOCUMENT ?)";
          }

          if (nColumn == 1) {
            query.append(placeholder);
          } else {
            query.append("," + placeholder);
          }
        }
        query.append(")");

        PreparedStatement stmt = connection.prepareStatement(query.toString());
        try {
          // Because every loop starts at column 1, each column index is also its parameter index.
          for (int nColumn = 1; nColumn < getColumnCount(); ++nColumn) {
            if (getColumnKind(nColumn) == XML_KIND) {
                setXmlValue(nColumn, stmt, obj[nColumn]);
            } else {
                stmt.setObject(nColumn, obj[nColumn], columnTypes.getSqlType(nColumn));
            }
          }
          stmt.executeUpdate();
        } finally {
          JdbcUtil.close(stmt);
        }

    }

  }

}
