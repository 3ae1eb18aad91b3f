package ro.dalvetec.db.nxd.marklogic;

import java.util.Map;

import javax.xml.transform.TransformerException;

import com.marklogic.xcc.AdhocQuery;
import com.marklogic.xcc.ContentSource;
import com.marklogic.xcc.ResultSequence;
import com.marklogic.xcc.Session;
import com.marklogic.xcc.exceptions.RequestException;

import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;

/**
 * Runs XQuery on a MarkLogic server over XCC, each query in a session of its own.
 */
public class QueryEvaluator {

  private final ContentSource contentSource;

  QueryEvaluator(ContentSource contentSource) {
    this.contentSource = contentSource;
  }

  /**
   * @param xquery The query.
   * @param variables The external variables' values by {@link ParamDescriptor}, can be <code>null</code>.
   * @return The result's items as text, one a line.
   */
  public String evaluateToString(String xquery, Map variables) throws RequestException {
    // Each call opens its own session and closes it on return, so no state carries over between
    // queries.
    try (Session session = contentSource.newSession()) {
      return session.submitRequest(query(session, xquery, variables)).asString();
    }
  }

  /**
   * @return The whole result sequence as an {@link XdmValueVariable}.
   * @throws TransformerException If the result cannot be read.
   */
  public Object evaluate(String xquery, Map variables) throws RequestException, TransformerException {
    try (Session session = contentSource.newSession()) {
      // The result is cached before the session closes, so it can still be read after this method
      // returns.
      ResultSequence result = session.submitRequest(query(session, xquery, variables)).toCached();
      return new XdmValueVariable(result);
    }
  }

  private static AdhocQuery query(Session session, String xquery, Map<?, ?> variables) {
    AdhocQuery query = session.newAdhocQuery(xquery);
    if (variables != null) {
      for (Map.Entry<?, ?> variable : variables.entrySet()) {
        ParamDescriptor name = (ParamDescriptor) variable.getKey();
        // A null namespace becomes the empty one. Every value is bound as xs:string through
        // String.valueOf, so a null value arrives as the text "null" and queries must cast
        // whatever they need.
        query.setNewStringVariable(name.getNamespace() == null ? "" : name.getNamespace(), name.getLocalName(),
            String.valueOf(variable.getValue()));
      }
    }
    return query;
  }
}
