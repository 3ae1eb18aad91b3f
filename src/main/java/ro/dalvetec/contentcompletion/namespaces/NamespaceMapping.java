package ro.dalvetec.contentcompletion.namespaces;

/**
 * A prefix that content completion binds to a namespace.
 *
 * @param prefix The prefix.
 * @param namespaceURI The namespace.
 */
public record NamespaceMapping(String prefix, String namespaceURI) {
}
