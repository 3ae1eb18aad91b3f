package ro.dalvetec.db.nxd.berkeley;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.actions.BerkeleyAction;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.db.factory.ConnectionFactory;
import ro.dalvetec.db.nxd.NXDConnector;
import ro.dalvetec.db.nxd.NXDLocator;

/**
 * The base of a Berkeley DB XML session: an {@link NXDConnector} whose resources are given by
 * {@link BerkeleyLocator}s, which it makes.
 */
public abstract class AbstractBerkeleySession extends NXDConnector {

  /**
   * The session's name, the title of its messages: the connector's.
   */
  protected final String connectorName;

  public AbstractBerkeleySession(DBConnectionInfo info, ConnectionFactory connectionFactory) {
    super(info, connectionFactory);
    // String.valueOf turns a null connector into the text "null", so connectorName is never null.
    connectorName = String.valueOf(info.getConnector());
  }

  /**
   * @return The session node's action of that key; the base offers none.
   */
  public BerkeleyAction getAction(Class type) {
    // Callers must handle null; subclasses that offer actions override this.
    return null;
  }

  /**
   * The Berkeley overloads below do the work; the NXDLocator overloads only narrow the type and
   * forward here.
   */
  public abstract Object getResource(BerkeleyLocator locator) throws DBConnectorException;

  public abstract InputStream getInputStream(BerkeleyLocator locator) throws IOException;

  public abstract OutputStream getOutputStream(BerkeleyLocator locator) throws IOException;

  public abstract URL createResourceURL(BerkeleyLocator locator);

  /**
   * Any locator that is not a BerkeleyLocator fails with ClassCastException. The cast selects the
   * abstract overload, so this method does not call itself.
   */
  public Object getResource(NXDLocator locator) throws DBConnectorException {
    return getResource((BerkeleyLocator) locator);
  }

  public InputStream getInputStream(NXDLocator locator) throws IOException {
    return getInputStream((BerkeleyLocator) locator);
  }

  public OutputStream getOutputStream(NXDLocator locator) throws IOException {
    return getOutputStream((BerkeleyLocator) locator);
  }

  public URL createResourceURL(NXDLocator locator) {
    return createResourceURL((BerkeleyLocator) locator);
  }
}
