/*
 * Serves completion functions from a separate list: the inherited lazy load runs once, then
 * callers get a read-only view of completionFunctions rather than the list addFunction fills.
 */
package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ro.dalvetec.contentcompletion.xml.CompletionFunction;
import ro.dalvetec.contentcompletion.xml.FunctionDefinition;

/**
 * A {@link BuiltInFunctionProvider} whose subclass loads its functions into {@link #completionFunctions}.
 */
public abstract class FunctionCatalog extends BuiltInFunctionProvider {

  protected List<CompletionFunction> completionFunctions = new ArrayList<>();

  @Override
  public synchronized List<FunctionDefinition> getFunctions() throws Exception {
    // Called only for its one-time loadFunctions side effect; the returned list is discarded.
    super.getFunctions();
    return Collections.unmodifiableList(completionFunctions);
  }
}
