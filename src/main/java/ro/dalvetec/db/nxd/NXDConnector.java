package ro.dalvetec.db.nxd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.List;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.db.factory.ConnectionFactory;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * A session on a native XML database: its tree, the content of its resources, and its messages.
 */
public abstract class NXDConnector implements NXDSession {

  protected static final MessageBundle messages = MessageBundleProvider.getMessageBundle();

  /**
   * Orders collection paths.
   */
  protected static final Comparator<String> nameComparator = String.CASE_INSENSITIVE_ORDER;

  /**
   * The built-in functions, once asked for.
   */
  protected BuiltInFunctionProvider builtInFunctionProvider;

  private final ConnectionFactory connectionFactory;

  private DBConnectionInfo sessionInfo;

  /**
   * @param info The connection settings, applied through {@link #setSessionInfo(DBConnectionInfo)}.
   * @param connectionFactory The dialogs and the presenter of messages.
   */
  public NXDConnector(DBConnectionInfo info, ConnectionFactory connectionFactory) {
    this.connectionFactory = connectionFactory;
    // Goes through the overridable setter, so a subclass override runs before the subclass's own
    // fields are set.
    setSessionInfo(info);
  }

  public DBConnectionInfo getSessionInfo() {
    return sessionInfo;
  }

  public void setSessionInfo(DBConnectionInfo sessionInfo) {
    this.sessionInfo = sessionInfo;
  }

  public DialogsProvider getDialogsProvider() {
    return connectionFactory.getDialogsProvider();
  }

  public void presentMessage(DBMessage message) {
    // Every message is shown as an error, whatever its kind.
    connectionFactory.getMessagePresenter().showError(message.toString());
  }

  public NXDLocator createNXDLocator(String path) {
    return new NXDLocator(path);
  }

  /**
   * Releases the session; the base holds nothing.
   */
  public void closeConnector() {
  }

  /**
   * @return The path of the session's node in the tree, <code>null</code> for none.
   */
  public String getXPathExpression() {
    return null;
  }

  /**
   * @return The resource at a path, <code>null</code> when there is none.
   */
  public abstract Object getResource(NXDLocator locator) throws DBConnectorException;

  /**
   * @return The root nodes of the tree.
   */
  public abstract List getInternalList(boolean deep) throws DBConnectorException;

  public abstract void checkRawConnection(Object connection) throws DBConnectorException;

  public abstract boolean isConnected();

  public abstract InputStream getInputStream(NXDLocator locator) throws IOException;

  /**
   * @return A stream whose content becomes the resource's when it is closed.
   */
  public abstract OutputStream getOutputStream(NXDLocator locator) throws IOException;

  /**
   * Removes the user's lock on a resource; the base has no locks.
   */
  public void unlockResource(NXDLocator locator) throws IOException {
  }

  /**
   * @return The functions the database has built in, <code>null</code> for none.
   */
  public BuiltInFunctionProvider getBuiltInFunctionProvider() {
    return builtInFunctionProvider;
  }

  /**
   * @return The editor's URL of a resource.
   */
  public abstract URL createResourceURL(NXDLocator locator);
}
