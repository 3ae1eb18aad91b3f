package ro.dalvetec.db;

/**
 * An {@link XmlModelException} under the name the table models use.
 */
public class ModelException extends XmlModelException {

  /**
   * The message and cause pass to XmlModelException unchanged.
   */
  public ModelException(String message, Throwable cause) {
    super(message, cause);
  }
}
