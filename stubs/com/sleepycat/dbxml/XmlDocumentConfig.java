/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

/**
 * How documents are read; documents are always read whole here.
 */
public class XmlDocumentConfig {

  public void setLazyDocs(boolean lazy) {
  }
}
