package ro.dalvetec.db;

/**
 * A table model could not be built or read.
 */
public class XmlModelException extends DataModelException {

  /**
   * Message and cause go unchanged to DataModelException.
   */
  public XmlModelException(String message, Throwable cause) {
    super(message, cause);
  }
}
