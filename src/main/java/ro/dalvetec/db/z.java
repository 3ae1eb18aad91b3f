package ro.dalvetec.db;

/**
 * {@link XmlModelException} under the name the obfuscated sessions use.
 */
public class z extends XmlModelException {

  public z(String message, Throwable cause) {
    super(message, cause);
  }
}
