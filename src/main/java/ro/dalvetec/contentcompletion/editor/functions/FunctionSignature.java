package ro.dalvetec.contentcompletion.editor.functions;

import java.util.Arrays;

/**
 * A {@link ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature} given as its parameters, its return
 * type and its name.
 */
public class FunctionSignature {

  final ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature signature;

  /**
   * @param parameters The parameters, <code>null</code> for none.
   * @param returnType The return type, <code>null</code> when not given.
   * @param name The function's name.
   */
  public FunctionSignature(String[] parameters, String returnType, String name) {
    // Null parameters become an empty list and a null return type an empty text, so toString adds
    // no " as" part. The list is backed by the caller's array.
    signature = new ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature(name,
        parameters == null ? Arrays.asList() : Arrays.asList(parameters), returnType == null ? "" : returnType);
  }

  /**
   * @return The signature.
   */
  public ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature getSignature() {
    return signature;
  }
}
