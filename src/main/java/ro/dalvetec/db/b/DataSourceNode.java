package ro.dalvetec.db.b;

import ro.dalvetec.db.f.DatabaseAction;
import ro.dalvetec.db.model.DatabaseNode;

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
