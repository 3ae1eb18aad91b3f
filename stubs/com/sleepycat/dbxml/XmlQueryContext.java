/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables a query is run with.
 */
public class XmlQueryContext {

  final Map<String, XmlValue> variables = new LinkedHashMap<>();

  /**
   * @param name The variable's name, without '$'.
   */
  public void setVariableValue(String name, XmlValue value) throws XmlException {
    variables.put(name, value);
  }

  /**
   * Frees nothing in this stub, unlike Berkeley DB XML, where delete frees the native object.
   */
  public void delete() {
  }
}
