/*
 * Carries a document's errors, taking the first one's message as its own.
 */
package ro.dalvetec.exml.editor.xmleditor;

import java.util.List;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * A document has errors.
 */
public class ErrorListException extends Exception {

  private final List<DocumentPositionedInfo> errors;

  public ErrorListException(List<DocumentPositionedInfo> errors) {
    // An empty list gives a null message; a null list throws here.
    super(errors.isEmpty() ? null : errors.get(0).getMessage());
    this.errors = errors;
  }

  public List<DocumentPositionedInfo> getErrors() {
    return errors;
  }
}
