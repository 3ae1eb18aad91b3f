/*
 * Streams an eXist resource's content and, on close, closes the wrapped stream and then calls
 * freeResources on the resource, which must be an EXistResource.
 */
package ro.dalvetec.db.nxd.exist;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.exist.xmldb.EXistResource;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * The content of an eXist resource; closing it frees the resource.
 */
public class ResourceInputStream extends FilterInputStream {

  private final Resource resource;

  public ResourceInputStream(InputStream in, Resource resource) {
    super(in);
    this.resource = resource;
  }

  @Override
  public void close() throws IOException {
    // The finally frees the resource even when closing the stream throws; a failure to free is
    // rethrown as IOException and then replaces any exception from the stream's close.
    try {
      super.close();
    } finally {
      try {
        ((EXistResource) resource).freeResources();
      } catch (XMLDBException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
  }
}
