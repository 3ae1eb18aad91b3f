/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import java.util.Iterator;
import java.util.List;

/**
 * The values of a query or a listing, read one after the other.
 */
public class XmlResults {

  private final Iterator<XmlValue> values;

  XmlResults(List<XmlValue> values) {
    this.values = values.iterator();
  }

  public boolean hasNext() throws XmlException {
    return values.hasNext();
  }

  /**
   * @return The next value, <code>null</code> after the last.
   */
  public XmlValue next() throws XmlException {
    return values.hasNext() ? values.next() : null;
  }

  /**
   * Frees nothing in this stub, unlike Berkeley DB XML, where delete frees the native object.
   */
  public void delete() {
  }
}
