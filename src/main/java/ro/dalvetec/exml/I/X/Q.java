package ro.dalvetec.exml.I.X;

import java.util.List;

import ro.dalvetec.exml.editor.xmleditor.ErrorListException;

/**
 * An {@link ErrorListException} under the name the Berkeley DB XML parts use.
 */
public class Q extends ErrorListException {

  public Q(List errors) {
    super(errors);
  }
}
