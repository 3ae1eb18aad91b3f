package ro.dalvetec.contentcompletion.namespace;

/**
 * A {@link ro.dalvetec.contentcompletion.namespaces.NamespaceMapping} under the name the Berkeley DB XML catalog uses.
 */
public class NamespaceMapping extends ro.dalvetec.contentcompletion.namespaces.NamespaceMapping {

  public NamespaceMapping(String prefix, String namespaceURI) {
    super(prefix, namespaceURI);
  }
}
