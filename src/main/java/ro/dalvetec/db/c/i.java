package ro.dalvetec.db.c;

import ro.dalvetec.db.b.DataSourceNode;
import ro.dalvetec.i18n.MessageBundle;

/**
 * {@link DataSourceNode} under the names the obfuscated nodes use: <code>pd()</code> is the session,
 * <code>rd</code> sets the parent, <code>n()</code> is the most children shown, <code>zb</code> the messages.
 */
public abstract class i extends DataSourceNode {

  protected static final MessageBundle zb = messages;

  public i(w context) {
    super(context);
  }

  public w pd() {
    return (w) getDataSourceContext();
  }

  public void rd(i parent) {
    setParent(parent);
  }

  @Override
  public ro.dalvetec.db.g.c getAction(Class type) {
    return null;
  }

  @Override
  public ro.dalvetec.db.g.c getDoubleClickAction() {
    return null;
  }

  @Override
  protected int getMaxChildCount() {
    return n();
  }

  protected int n() {
    return super.getMaxChildCount();
  }
}
