package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.contentcompletion.xml.FunctionDefinition;

/**
 * The built-in functions of a query engine, for content completion; loaded on first use.
 */
public abstract class BuiltInFunctionProvider {

  protected List<FunctionDefinition> functions = new ArrayList<>();

  /**
   * The namespaces of the functions.
   */
  protected final List namespaces = new ArrayList();

  /**
   * Set only after loadFunctions returns, so a load that throws is tried again on the next call.
   * Functions it added before failing stay in the list.
   */
  private boolean loaded;

  /**
   * Loads the functions through {@link #addFunction(FunctionDefinition)}.
   */
  protected abstract void loadFunctions() throws Exception;

  protected void addFunction(FunctionDefinition function) {
    functions.add(function);
  }

  /**
   * @return The functions, loaded on the first call.
   * @throws Exception If they cannot be loaded.
   */
  public synchronized List<FunctionDefinition> getFunctions() throws Exception {
    if (!loaded) {
      loadFunctions();
      loaded = true;
    }
    // The list itself is returned, not a copy.
    return functions;
  }
}
