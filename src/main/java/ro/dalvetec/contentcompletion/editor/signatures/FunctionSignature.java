package ro.dalvetec.contentcompletion.editor.signatures;

import java.util.List;

/**
 * The signature of a function: its name, its parameters as declared and its return type.
 *
 * @param name The function's name.
 * @param parameters The parameters, e.g. <code>$arg as xs:double?</code>.
 * @param returnType The return type, can be empty.
 */
public record FunctionSignature(String name, List<String> parameters, String returnType) {

  /**
   * @param parameters The parameters' names.
   */
  public FunctionSignature(String[] parameters, String returnType, String name) {
    // List.of throws on a null array or element; the list cannot be changed.
    this(name, List.of(parameters), returnType);
  }

  @Override
  public String toString() {
    // An empty return type leaves out the " as" part: "abs($arg)".
    return name + "(" + String.join(", ", parameters) + ")" + (returnType.isEmpty() ? "" : " as " + returnType);
  }
}
