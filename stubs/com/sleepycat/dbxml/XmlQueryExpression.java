/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmItem;

/**
 * A compiled query.
 */
public class XmlQueryExpression {

  private final XmlManager manager;

  private final XQueryExecutable executable;

  XmlQueryExpression(XmlManager manager, XQueryExecutable executable) {
    this.manager = manager;
    this.executable = executable;
  }

  public XmlResults execute(XmlQueryContext context) throws XmlException {
    return execute(null, context);
  }

  /**
   * Runs the query with the context's variables.
   *
   * @param contextItem The context item, <code>null</code> for none; a document is also read by its name.
   */
  public XmlResults execute(XmlValue contextItem, XmlQueryContext context) throws XmlException {
    XQueryEvaluator evaluator = executable.load();
    XmlDocument input = contextItem == null ? null : contextItem.document;
    evaluator.setURIResolver((href, base) -> manager.resolve(href, base, input));
    List<XmlValue> values = new ArrayList<>();
    try {
      for (Map.Entry<String, XmlValue> variable : context.variables.entrySet()) {
        evaluator.setExternalVariable(new QName(variable.getKey()), manager.toItem(variable.getValue()));
      }
      if (contextItem != null) {
        evaluator.setContextItem(manager.toItem(contextItem));
      }
      for (XdmItem item : evaluator.evaluate()) {
        values.add(new XmlValue(item, null, manager.processor));
      }
    } catch (SaxonApiException e) {
      throw XmlManager.queryError(XmlException.QUERY_EVALUATION_ERROR, e);
    }
    return new XmlResults(values);
  }

  /**
   * Frees nothing in this stub, unlike Berkeley DB XML, where delete frees the native object.
   */
  public void delete() {
  }
}
