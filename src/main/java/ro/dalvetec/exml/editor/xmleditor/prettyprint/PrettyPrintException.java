package ro.dalvetec.exml.editor.xmleditor.prettyprint;

/**
 * A text could not be indented: it is not well-formed XML.
 */
public class PrettyPrintException extends Exception {

  public PrettyPrintException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
