package ro.dalvetec.db.xsr.db2;

import com.ibm.db2.jcc.DB2Xml;

import java.sql.SQLException;

/**
 * An XML cell of a DB2 result grid.
 */
public class Db2XmlValue {

  private final DB2Xml xml;

  public Db2XmlValue(DB2Xml xml) {
    this.xml = xml;
  }

  /**
   * @return The XML, serialized.
   */
  public String getText() throws SQLException {
    return xml.getDB2String();
  }

  /**
   * toString never throws. If reading the XML fails, the grid shows the exception message instead
   * of the XML.
   */
  @Override
  public String toString() {
    try {
      return getText();
    } catch (SQLException e) {
      return e.getMessage();
    }
  }
}
