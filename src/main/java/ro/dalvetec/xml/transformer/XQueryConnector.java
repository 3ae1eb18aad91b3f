package ro.dalvetec.xml.transformer;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

import ro.dalvetec.db.DBException;
import ro.dalvetec.db.nxd.BuiltInFunctionProvider;
import ro.dalvetec.db.nxd.query.QueryResultSet;
import ro.dalvetec.evaluation.logging.EvaluationLogger;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.debugger.DebuggerException;

/**
 * A connection that runs XQuery.
 */
public interface XQueryConnector {

  /**
   * Runs a query.
   *
   * @param query The query.
   * @param queryURL The query's system ID.
   * @param params The external parameters, values by their descriptors; can be <code>null</code>.
   * @param inputDocument The input document, can be <code>null</code>.
   * @param inputDocumentName The name the input document is stored under, <code>null</code> for a new one.
   * @param takeSnapshot Whether a snapshot of the database is taken.
   * @param logger The evaluation logger, can be <code>null</code>.
   * @return The result.
   * @throws TransformerException The query's error, with its place.
   */
  QueryResultSet evaluateXQueryAsResultSet(String query, String queryURL, HashMap params, InputStream inputDocument,
      String inputDocumentName, boolean takeSnapshot, EvaluationLogger logger) throws TransformerException;

  /**
   * Runs a query in the debugger's context.
   */
  QueryResultSet evaluateInDebuggingContext(String query) throws DebuggerException;

  /**
   * Runs an SQL query.
   */
  Object evaluateSQL(String query, String systemID, HashMap params) throws TransformerException, DBException;

  /**
   * Checks a query without running it.
   *
   * @return <code>true</code> when the query has no static error.
   * @throws ErrorListException The errors.
   */
  boolean validateQuery(String query, String queryURL) throws ErrorListException;

  /**
   * @return The functions the engine has built in.
   */
  BuiltInFunctionProvider getBuiltInFunctionProvider();
}
