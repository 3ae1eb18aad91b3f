package ro.dalvetec.db.model;

import ro.dalvetec.db.nodeactions.DatabaseAction;

/**
 * A node of the schema repository: its actions are {@link DatabaseAction}s.
 */
public abstract class DataSourceNode extends DatabaseNode {

  public DataSourceNode(DataSourceContext context) {
    super(context);
  }

  public DataSourceContext getDataSourceContext() {
    return (DataSourceContext) getSession();
  }

  /**
   * Repository nodes offer no actions unless a subclass overrides this. The return type narrows
   * the generic one to DatabaseAction.
   */
  @Override
  public DatabaseAction getAction(Class type) {
    return null;
  }

  @Override
  public DatabaseAction getDoubleClickAction() {
    return null;
  }

  /**
   * @return The number of children, -1 when it is not known before they are listed.
   */
  protected int getMaxChildCount() {
    return -1;
  }
}
