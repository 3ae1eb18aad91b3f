package ro.dalvetec.contentcompletion.namespaces;

/**
 * A prefix bound to a namespace, which content completion declares for a catalog's functions.
 */
public class NamespaceMapping {

  private final String prefix;

  private final String namespaceURI;

  public NamespaceMapping(String prefix, String namespaceURI) {
    this.prefix = prefix;
    this.namespaceURI = namespaceURI;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }
}
