/*
 * Wraps one resource of an eXist query result and reads its content as text, turning a library
 * failure into a QueryException.
 */
package ro.dalvetec.db.nxd.exist;

import java.nio.charset.StandardCharsets;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

import ro.dalvetec.db.nxd.query.QueryException;
import ro.dalvetec.db.nxd.query.ResultItem;

/**
 * One item of an eXist query's result.
 */
public class ExistResultItem implements ResultItem {

  private final Resource resource;

  public ExistResultItem(Resource resource) {
    this.resource = resource;
  }

  public String getStringValue() throws QueryException {
    try {
      Object content = resource.getContent();
      // Byte content is decoded as UTF-8; anything else goes through String.valueOf, so null
      // content gives the text "null".
      return content instanceof byte[] ? new String((byte[]) content, StandardCharsets.UTF_8) : String.valueOf(content);
    } catch (XMLDBException e) {
      throw new QueryException(e);
    }
  }
}
