package ro.dalvetec.db.xmldb.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for Oracle XML DB resources.
 */
public class XmlResourceUtil {

	/** logger for logging */
	private static final Logger logger = LogManager.getLogger(XmlResourceUtil.class.getName());
  
	/**
	 * Delete a resource.
	 * @param connection The database connection.
	 * @param resourceId The resource name (URL)
	 * @throws SQLException
	 */
	public static void deleteResource(Connection connection, String resourceId) throws SQLException {
		// The fixed 4 is the delete option passed to DBMS_XDB.deleteResource.
		try (OracleCallableStatement ps = (OracleCallableStatement) connection.prepareCall("call DBMS_XDB.deleteResource(:1,4)")) {
      ps.setString(1, resourceId);
      ps.execute();
    }
	}

	/**
   * Rename resource.
   * 
   * @param connection
   *          The database connection.
   * @param resourcePath
   *          The path of the resource.
   * @param targetFolder
   *          The folder the resource goes to.
   * @param newName
   *          New name to which to rename.
	 * @throws SQLException 
   */
	public static void renameResource(Connection connection, String resourcePath, String targetFolder, String newName) throws SQLException {
		
		try (OracleCallableStatement ps = (OracleCallableStatement) connection.prepareCall("call DBMS_XDB.renameResource(:1,:2,:3)")) {
      ps.setString(1, resourcePath);
      ps.setString(2, targetFolder);
      ps.setString(3, newName);
      ps.execute();
    }
	}
	
	/**
	 * Get different resource properties by evaluating an XPath expression.
	 * 
	 * @param connection Db connection. 
	 * @param resourceId The resource id (URL in database).
	 * @return A map that contains the resource properties.
	 */
	public static Map getResourceProperties(Connection connection, String resourceId){
		// A LinkedHashMap keeps the properties in the order they are put in, which follows the
		// column order.
		LinkedHashMap result = new LinkedHashMap();
		String query = "select " +
              "extractValue(res,'/Resource/CreationDate'),"+
				      "extractValue(res,'/Resource/ModificationDate'),"+
				      "extractValue(res,'/Resource/DisplayName'),"+
				      "extractValue(res,'/Resource/Language'),"+
				      "extractValue(res,'/Resource/CharacterSet'),"+
				      "extractValue(res,'/Resource/ContentType'),"+
				      "extractValue(res,'/Resource/RefCount'),"+
				      "extractValue(res,'/Resource/Owner'),"+
				      "extractValue(res,'/Resource/Creator'),"+
				      "extractValue(res,'/Resource/LastModifier'),"+
				      "extractValue(res,'/Resource/SchemaElement')"+
				      "from resource_view p where equals_path(res,?) > 0 ";
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			statement.setString(1, resourceId);
      try (ResultSet rs = statement.executeQuery()) {
        if (rs.next()) {
          result.put("CreationDate", rs.getString(1));
          result.put("ModificationDate", rs.getString(2));
          result.put("DisplayName", rs.getString(3));
          result.put("Language", rs.getString(4));
          result.put("CharacterSet", rs.getString(5));
          result.put("ContentType", rs.getString(6));
          result.put("RefCount", rs.getString(7));
          result.put("Owner", rs.getString(8));
          result.put("Creator", rs.getString(9));
          result.put("LastModifier", rs.getString(10));
          result.put("SchemaElement", rs.getString(11));
        } else {
          logger.warn("No resource found in Oracle XML DB database " + resourceId);
        }
      }
		}catch(SQLException sqlEvt){
			logger.warn("Error when get properties " + sqlEvt, sqlEvt);
		}
		return result;
	}
	
}
