package ro.dalvetec.contentcompletion.xml;

import ro.dalvetec.contentcompletion.editor.functions.FunctionSignature;

/**
 * A {@link FunctionDefinition} with its signature in the form the function catalogs write it.
 */
public class CompletionFunction extends FunctionDefinition {

  public CompletionFunction(String name, FunctionSignature signature, String description, int kind,
      String namespace) {
    // Unwraps the catalogs' signature into the record form FunctionDefinition stores.
    super(name, signature.getSignature(), description, kind, namespace);
  }
}
