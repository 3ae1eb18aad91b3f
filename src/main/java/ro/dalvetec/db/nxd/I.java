package ro.dalvetec.db.nxd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.actions.BerkeleyAction;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.db.factory.ConnectionFactory;

/**
 * An {@link NXDConnector} under the names the Berkeley DB XML session uses: its resources are given by
 * {@link M} locators, which it makes.
 */
public abstract class I extends NXDConnector {

  /**
   * The session's name, the title of its messages: the connector's.
   */
  protected final String connectorName;

  public I(DBConnectionInfo info, ConnectionFactory connectionFactory) {
    super(info, connectionFactory);
    connectorName = String.valueOf(info.getConnector());
  }

  /**
   * @return The session node's action of that key; the base offers none.
   */
  public BerkeleyAction getAction(Class type) {
    return null;
  }

  public abstract Object getResource(M locator) throws DBConnectorException;

  public abstract InputStream getInputStream(M locator) throws IOException;

  public abstract OutputStream getOutputStream(M locator) throws IOException;

  public abstract URL createResourceURL(M locator);

  public Object getResource(NXDLocator locator) throws DBConnectorException {
    return getResource((M) locator);
  }

  public InputStream getInputStream(NXDLocator locator) throws IOException {
    return getInputStream((M) locator);
  }

  public OutputStream getOutputStream(NXDLocator locator) throws IOException {
    return getOutputStream((M) locator);
  }

  public URL createResourceURL(NXDLocator locator) {
    return createResourceURL((M) locator);
  }
}
