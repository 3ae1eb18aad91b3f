package ro.dalvetec.db.nxd.exist;

import java.util.Date;

import org.exist.util.MimeTable;
import org.exist.util.MimeType;
import org.exist.xmldb.EXistResource;
import org.exist.xmldb.RemoteCollection;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Lists and creates eXist collections and resources.
 */
public class ExistResourceUtil {

  /**
   * Creates a resource, not stored yet.
   *
   * @param collection The collection.
   * @param name The resource's name.
   * @param mime Its type, <code>null</code> for XML.
   * @return An XML or a binary resource, as the type says.
   */
  public static Resource createResource(Collection collection, String name, MimeType mime) throws XMLDBException {
    // A null MIME type makes an XMLResource; otherwise the XML:DB type comes from the MIME type.
    Resource resource = collection.createResource(name, mime == null ? XMLResource.RESOURCE_TYPE : mime.getXMLDBType());
    // The cast assumes the collection belongs to the eXist driver. A resource of another kind
    // fails with ClassCastException.
    if (mime != null) {
      ((EXistResource) resource).setMimeType(mime.getName());
    }
    return resource;
  }

  public static boolean isXMLResource(Resource resource) throws XMLDBException {
    return XMLResource.RESOURCE_TYPE.equals(resource.getResourceType());
  }

  /**
   * @return Whether a resource holds XML or text.
   */
  public static boolean isTextContent(Resource resource) {
    try {
      // XML resources count as text without a lookup. For others the MIME table decides from the
      // id, so the file suffix matters. A failed type or id lookup counts as not text.
      return isXMLResource(resource) || MimeTable.getInstance().isTextContent(resource.getId());
    } catch (XMLDBException e) {
      return false;
    }
  }

  public static String[] listChildCollections(Collection collection) throws XMLDBException {
    return collection.listChildCollections();
  }

  public static String[] getResourceNames(Collection collection) throws XMLDBException {
    return collection.listResources();
  }

  public static Date getCreationTime(RemoteCollection collection) throws XMLDBException {
    return collection.getCreationTime();
  }

  public static Date getCreated(EXistResource resource) throws XMLDBException {
    return resource.getCreationTime();
  }
}
