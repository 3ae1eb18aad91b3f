package ro.dalvetec.contentcompletion.namespaces;

/**
 * A namespace offered by content completion.
 *
 * @param prefix The usual prefix.
 * @param namespaceURI The namespace.
 * @param description What the namespace holds, can be <code>null</code>.
 */
public record NamespaceInfo(String prefix, String namespaceURI, String description) {

  /**
   * The description is left null; readers of description() must allow for it.
   */
  public NamespaceInfo(String prefix, String namespaceURI) {
    this(prefix, namespaceURI, null);
  }
}
