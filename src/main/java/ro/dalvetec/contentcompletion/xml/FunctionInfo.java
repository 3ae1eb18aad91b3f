package ro.dalvetec.contentcompletion.xml;

import ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature;

/**
 * A {@link FunctionDefinition} under the name the database sessions use.
 */
public class FunctionInfo extends FunctionDefinition {

  /**
   * Takes the record signature as it is.
   */
  public FunctionInfo(String name, FunctionSignature signature, String description, int kind, String namespace) {
    super(name, signature, description, kind, namespace);
  }

  /**
   * @param signature The signature in the providers' form.
   */
  public FunctionInfo(String name, ro.dalvetec.contentcompletion.editor.functions.FunctionSignature signature,
      String description, int kind, String namespace) {
    // Unwraps the providers' signature, as CompletionFunction does.
    super(name, signature.getSignature(), description, kind, namespace);
  }
}
