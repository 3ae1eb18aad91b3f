package ro.dalvetec.exml.editor.xmleditor.prettyprint;

/**
 * A text could not be indented.
 */
public class PrettyPrintException extends Exception {

  public PrettyPrintException(Throwable cause) {
    // This copies the cause's message, which format passes on to its IOException.
    super(cause.getMessage(), cause);
  }
}
