package ro.dalvetec.contentcompletion.xml;

import javax.xml.namespace.QName;

import ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature;

/**
 * A function offered by content completion.
 */
public class FunctionDefinition {

  private final String name;

  private final FunctionSignature signature;

  private final String description;

  private final String namespace;

  /**
   * @param name The prefixed name, e.g. <code>fn:abs</code>.
   * @param signature The signature.
   * @param description The documentation.
   * @param kind The kind of function.
   * @param namespace The function's namespace.
   */
  public FunctionDefinition(String name, FunctionSignature signature, String description, int kind,
      String namespace) {
    this.name = name;
    this.signature = signature;
    this.description = description;
    this.namespace = namespace;
  }

  /**
   * @return The qualified name.
   */
  public QName getQName() {
    int colon = name.indexOf(':');
    // With no colon, indexOf is -1: the local part is the whole name and the prefix is empty.
    // "fn:abs" gives prefix fn, local part abs.
    return new QName(namespace, name.substring(colon + 1), colon < 0 ? "" : name.substring(0, colon));
  }

  public String getNamespace() {
    return namespace;
  }

  public FunctionSignature getSignature() {
    return signature;
  }

  public String getDescription() {
    return description;
  }
}
