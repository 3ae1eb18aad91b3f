package ro.dalvetec.db.nxd.query;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

/**
 * The result of a query.
 */
public interface QueryResultSet {

  /**
   * @param indent Whether the serialized result is indented.
   */
  void setIndenting(boolean indent);

  /**
   * Writes the result.
   */
  void serialize(StreamResult result) throws TransformerException;
}
