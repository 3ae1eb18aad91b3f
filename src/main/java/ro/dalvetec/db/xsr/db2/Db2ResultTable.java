/*
 * Reads DB2 result rows, turning driver-specific column values into plain values the shared table
 * code can hold, and builds its metadata from the result set itself.
 */
package ro.dalvetec.db.xsr.db2;

import com.ibm.db2.jcc.DB2Xml;

import java.io.IOException;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.DbResultMetaData;
import ro.dalvetec.db.DbResultTable;
import ro.dalvetec.db.core.ResultContext;
import ro.dalvetec.db.ResultRequest;

public class Db2ResultTable extends DbResultTable {

    
    public Db2ResultTable(ResultSet rs, JdbcSession sess, ResultContext ctx, 
            ResultRequest request, String sql, int rowCount, 
            List<Integer> columns, boolean infered) throws SQLException {
        super(rs, sess, ctx, request, sql, rowCount, infered);
    }

    /**
     * Wraps a DB2 XML value as Db2XmlValue and reads a Clob fully into a String. A SQL NULL
     * matches neither check and comes back as null, and any other type is returned unchanged.
     */
    @Override
    protected Object readValue(ResultSet rs, int i) throws SQLException {
        Object obj = rs.getObject(i);
        if (obj instanceof DB2Xml)
            return new Db2XmlValue( (DB2Xml) obj);
        else if (obj instanceof Clob){
            try {
                obj = IOUtil.read(((Clob)obj).getCharacterStream()).toString();
            } catch (IOException e) {
                // Keep the Clob value.
            }
        }
        return obj;
    }

    @Override
    protected DbResultMetaData createMetaData() throws SQLException {
		// Metadata comes straight from the JDBC metadata of the inherited resultSet.
		return new DbResultMetaData(resultSet.getMetaData());
	}
}
