package ro.dalvetec.contentcompletion.xml;

import ro.dalvetec.contentcompletion.editor.functions.FunctionSignature;

/**
 * A {@link FunctionDefinition} whose signature is given in the providers' form.
 */
public class FunctionInfo extends FunctionDefinition {

  public FunctionInfo(String name, FunctionSignature signature, String description, int kind, String namespace) {
    super(name, signature.getSignature(), description, kind, namespace);
  }
}
