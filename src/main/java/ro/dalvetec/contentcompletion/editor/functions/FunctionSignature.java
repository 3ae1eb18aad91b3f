package ro.dalvetec.contentcompletion.editor.functions;

import java.util.Arrays;
import java.util.List;

/**
 * A function's signature as the function catalogs write it: parameters, return type and name. It stands for a
 * {@link ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature}.
 */
public class FunctionSignature {

  private final ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature signature;

  /**
   * @param parameters The parameters as declared, e.g. <code>$arg as xs:string?</code>; <code>null</code> for none.
   * @param returnType The return type, can be <code>null</code>.
   * @param name The function's name.
   */
  public FunctionSignature(String[] parameters, String returnType, String name) {
    List<String> list = parameters == null ? List.of() : Arrays.asList(parameters);
    signature = new ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature(name, list,
        returnType == null ? "" : returnType);
  }

  public ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature getSignature() {
    return signature;
  }

  @Override
  public String toString() {
    return signature.toString();
  }
}
