package ro.dalvetec.exml.editor.xmleditor.transform;

import java.util.Objects;

/**
 * The name of an external parameter of a transformation or query.
 */
public class ParamDescriptor {

  private final String localName;

  /**
   * @param localName The parameter's name, in no namespace.
   */
  public ParamDescriptor(String localName) {
    this.localName = localName;
  }

  public String getLocalName() {
    return localName;
  }

  /**
   * @return The namespace, <code>null</code> for none.
   */
  public String getNamespace() {
    return null;
  }

  /**
   * @return The prefix, <code>null</code> for none.
   */
  public String getPrefix() {
    return null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ParamDescriptor && Objects.equals(localName, ((ParamDescriptor) o).localName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(localName);
  }
}
