package ro.dalvetec.db.core;

/**
 * {@link OperationException} under the name the obfuscated nodes use.
 */
public class d extends OperationException {

  public d(String message, Throwable cause) {
    super(message, cause);
  }
}
