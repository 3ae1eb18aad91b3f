/*
 * Hands content completion the XQuery functions: getFunctions calls the superclass method, ignores
 * what it returns and gives back completionFunctions, the list subclasses fill.
 */
package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.contentcompletion.xml.FunctionDefinition;

/**
 * A {@link BuiltInFunctionProvider} whose subclass fills {@link #completionFunctions} and
 * {@link #namespaceMappings}.
 */
public abstract class XQueryFunctions extends BuiltInFunctionProvider {

  /**
   * Same list object as the inherited namespaces, so mappings added through either name show in
   * both.
   */
  protected final List namespaceMappings = namespaces;

  protected List completionFunctions = new ArrayList();

  @Override
  protected abstract void loadFunctions();

  @Override
  public synchronized List<FunctionDefinition> getFunctions() throws Exception {
    super.getFunctions();
    return completionFunctions;
  }
}
