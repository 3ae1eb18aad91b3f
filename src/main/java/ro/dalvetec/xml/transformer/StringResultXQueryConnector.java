package ro.dalvetec.xml.transformer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

import ro.dalvetec.db.nxd.query.AbstractResultReader;
import ro.dalvetec.db.nxd.query.QueryResultSet;
import ro.dalvetec.db.nxd.query.ResultItem;
import ro.dalvetec.evaluation.logging.EvaluationLogger;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;

/**
 * An {@link XQueryConnector} that gives the query's result as one text.
 */
public interface StringResultXQueryConnector extends XQueryConnector {

  /**
   * Runs a query.
   *
   * @param query The query.
   * @param queryURL The query's system ID.
   * @param params The external parameters, text values by name; can be <code>null</code>.
   * @param inputDocument The input document, can be <code>null</code>.
   * @param inputDocumentName The name the query reads the input document by, can be <code>null</code>.
   * @return The result.
   */
  String evaluateXQuery(String query, String queryURL, HashMap params, String inputDocument,
      String inputDocumentName) throws TransformerException;

  /**
   * Runs the query through {@link #evaluateXQuery(String, String, HashMap, String, String)}, the parameters
   * by their local names.
   */
  default QueryResultSet evaluateXQueryAsResultSet(String query, String queryURL, HashMap params,
      InputStream inputDocument, String inputDocumentName, boolean takeSnapshot, EvaluationLogger logger)
      throws TransformerException {
    // Keys may be ParamDescriptor or String, since the string method takes plain names. A
    // descriptor is replaced by its local name. A key of any other type fails the cast.
    HashMap<String, Object> byName = new HashMap<>();
    if (params != null) {
      // Two descriptors with the same local name collide, and only one value survives. Which one
      // wins depends on HashMap order.
      params.forEach((name, value) -> byName.put(
          name instanceof ParamDescriptor ? ((ParamDescriptor) name).getLocalName() : (String) name, value));
    }
    String input;
    try {
      // The whole stream is read into memory and always decoded as UTF-8.
      input = inputDocument == null ? null : new String(inputDocument.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A read failure is raised as a TransformerException, the one checked type this method
      // declares.
      throw new TransformerException(e);
    }
    String result = evaluateXQuery(query, queryURL, byName, input, inputDocumentName);
    // This is a one-item result set. hasNext is true until next is first called, and the item
    // gives the whole result text.
    return new AbstractResultReader() {
      private boolean read;

      public boolean hasNext() {
        return !read;
      }

      public ResultItem next() {
        read = true;
        return () -> result;
      }
    };
  }

  /**
   * The session has no debugger.
   */
  default QueryResultSet evaluateInDebuggingContext(String query) {
    // Returns null instead of throwing, so callers must check for null.
    return null;
  }
}
