/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

/**
 * The context of a document update; it holds nothing here.
 */
public class XmlUpdateContext {

  /**
   * Frees nothing in this stub; Berkeley DB XML frees the native object.
   */
  public void delete() {
  }
}
