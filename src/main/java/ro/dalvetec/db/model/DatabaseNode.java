package ro.dalvetec.db.model;

import java.util.List;

import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.core.DbCoreException;
import ro.dalvetec.db.nxd.NxdSession;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * A node of a session's tree: its children are read from the database on each call. Its session and actions are
 * of the types each connector's nodes know them by (e.g. {@link Session}, {@link DatabaseSession}; the actions of
 * <code>ro.dalvetec.db.actions</code>).
 */
public abstract class DatabaseNode {

  /**
   * The program's texts.
   */
  protected static final MessageBundle resources = MessageBundleProvider.getMessageBundle();

  /**
   * The program's texts, under the name the nodes of <code>ro.dalvetec.db.nxd.db2</code> and of the Oracle and SQL
   * Server connectors use.
   */
  protected static final MessageBundle messages = resources;

  private final DatabaseSession session;

  /**
   * Null until setParent is called; TableModelFactory sets it on the tables it lists.
   */
  private DatabaseNode parent;

  protected DatabaseNode(DatabaseSession session) {
    this.session = session;
  }

  /**
   * @return The session, as the caller knows it.
   */
  @SuppressWarnings("unchecked")
  public <S extends DatabaseSession> S getSession() {
    // The cast is unchecked, so asking for the wrong session type fails with ClassCastException at
    // the caller's assignment, not here.
    return (S) session;
  }

  public void setParent(DatabaseNode parent) {
    this.parent = parent;
  }

  public DatabaseNode getParent() {
    return parent;
  }

  /**
   * @param showHidden Whether hidden children are listed too.
   * @return The children, read from the database.
   */
  public abstract List getInternalList(boolean showHidden)
      throws DatabaseException, DbCoreException, ro.dalvetec.db.core.DatabaseException,
      ro.dalvetec.db.core.OperationException;

  public abstract String getName();

  public String getIconID() {
    return null;
  }

  /**
   * @return The action run on a double click, <code>null</code> for none.
   */
  public <A> A getDoubleClickAction() {
    return null;
  }

  /**
   * @param actionClass The kind of action, e.g. <code>DbRegisterAction.class</code>.
   * @return The node's action of that kind, as the caller knows it; <code>null</code> when it has none.
   */
  public <A> A getAction(Class actionClass) {
    return null;
  }

  public boolean allowsChildren() {
    return true;
  }

  /**
   * @return The place among the siblings: lower comes first.
   */
  protected int getSortOrder() {
    // Subclasses may override either method. By default this is getOrder, which is 0, so all
    // siblings tie.
    return getOrder();
  }

  /**
   * @see #getSortOrder()
   */
  protected int getOrder() {
    return 0;
  }

  /**
   * Shows a message through the session's presenter.
   */
  public void presentMessage(DBMessage message) {
    // A Session presents the message itself, and an NxdSession gets only its text as an error. Any
    // other session drops the message silently.
    if (session instanceof Session) {
      ((Session) session).presentMessage(message);
    } else if (session instanceof NxdSession) {
      ((NxdSession) session).getDBMessagePresenter().showError(message.toString());
    }
  }
}
