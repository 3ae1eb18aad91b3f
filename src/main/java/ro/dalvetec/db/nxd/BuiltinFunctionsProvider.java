package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature;

/**
 * A {@link BuiltInFunctionProvider} that reads signatures written as text.
 */
public abstract class BuiltinFunctionsProvider extends BuiltInFunctionProvider {

  /**
   * Parses a signature such as <code>math:pow($x as xs:double?, $y as xs:numeric) as xs:double?</code>.
   *
   * @param name The function's name.
   * @param signature The signature's text.
   * @return The signature.
   */
  protected FunctionSignature parseSignature(String name, String signature) {
    List<String> parameters = new ArrayList<>();
    // Commas split parameters only at nesting depth 0, so a type such as item()* stays whole. The
    // ')' that takes depth below 0 ends the list, so "f()" gives no parameters.
    int open = signature.indexOf('(');
    int depth = 0;
    int start = open + 1;
    int i = start;
    for (; i < signature.length() && depth >= 0; i++) {
      char c = signature.charAt(i);
      depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      if (depth < 0 || c == ',' && depth == 0) {
        String parameter = signature.substring(start, i).trim();
        if (!parameter.isEmpty()) {
          parameters.add(parameter);
        }
        start = i + 1;
      }
    }
    // For the example, the parameters are "$x as xs:double?" and "$y as xs:numeric". The text
    // after ')' gives the return type "xs:double?".
    String rest = signature.substring(Math.min(i, signature.length())).trim();
    return new FunctionSignature(name, parameters, rest.startsWith("as ") ? rest.substring(3).trim() : rest);
  }
}
