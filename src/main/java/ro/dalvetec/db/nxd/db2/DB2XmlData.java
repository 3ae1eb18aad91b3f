package ro.dalvetec.db.nxd.db2;

import java.nio.charset.StandardCharsets;

/**
 * The XML of a cell of a DB2 table, as the table model keeps it.
 */
public class DB2XmlData {

  private final String xml;

  public DB2XmlData(String xml) {
    this.xml = xml;
  }

  /**
   * @return The XML in UTF-16.
   */
  public byte[] getBytes() {
    // Java writes UTF-16 as big-endian with a leading byte order mark, so the array starts with
    // two extra bytes.
    return xml.getBytes(StandardCharsets.UTF_16);
  }

  @Override
  public String toString() {
    return xml;
  }
}
