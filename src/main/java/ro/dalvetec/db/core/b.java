package ro.dalvetec.db.core;

/**
 * {@link ErrorMessage} under the name the obfuscated nodes use.
 */
public class b extends ErrorMessage {

  public b(Exception e, String title) {
    super(e, title);
  }

  public b(int severity, String text, String title) {
    super(severity, text, title);
  }
}
