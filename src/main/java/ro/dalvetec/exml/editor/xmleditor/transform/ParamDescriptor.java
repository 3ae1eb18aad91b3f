package ro.dalvetec.exml.editor.xmleditor.transform;

import java.util.Objects;

/**
 * The name of an external parameter of a transformation or query.
 */
public class ParamDescriptor {

  private final String namespace;

  private final String localName;

  /**
   * @param name The parameter's name: <code>{namespace}localName</code>, or a local name in no namespace.
   */
  public ParamDescriptor(String name) {
    // For example, "{urn:a}b" gives end 6, namespace "urn:a" and local name "b".
    int end = name.startsWith("{") ? name.indexOf('}') : -1;
    // With a "{" but no "}", end is -1, so there is no namespace and the local name keeps the "{".
    // "{}x" gives an empty namespace, which is not equal to null.
    this.namespace = end < 0 ? null : name.substring(1, end);
    this.localName = name.substring(end + 1);
  }

  public String getLocalName() {
    return localName;
  }

  /**
   * @return The namespace, <code>null</code> for none.
   */
  public String getNamespace() {
    return namespace;
  }

  /**
   * @return The prefix, <code>null</code> for none.
   */
  public String getPrefix() {
    // No prefix is ever kept.
    return null;
  }

  @Override
  public boolean equals(Object o) {
    // Two descriptors are equal when namespace and local name match.
    return o instanceof ParamDescriptor && Objects.equals(namespace, ((ParamDescriptor) o).namespace)
        && Objects.equals(localName, ((ParamDescriptor) o).localName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespace, localName);
  }
}
