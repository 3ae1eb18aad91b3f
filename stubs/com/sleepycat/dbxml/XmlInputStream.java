/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import java.io.IOException;
import java.io.InputStream;

/**
 * A document's content to be read; it owns the stream it wraps.
 */
public class XmlInputStream {

  final InputStream in;

  XmlInputStream(InputStream in) {
    this.in = in;
  }

  /**
   * Closes the stream.
   */
  public void delete() {
    try {
      in.close();
    } catch (IOException e) {
      // Nothing is left to release.
    }
  }
}
