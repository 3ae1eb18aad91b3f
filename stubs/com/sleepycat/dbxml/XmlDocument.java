/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import java.nio.charset.StandardCharsets;

/**
 * A document: its name and its content.
 */
public class XmlDocument {

  String name;

  byte[] content;

  XmlDocument(String name, byte[] content) {
    this.name = name;
    this.content = content;
  }

  public String getName() throws XmlException {
    return name;
  }

  public void setName(String name) throws XmlException {
    this.name = name;
  }

  public byte[] getContent() throws XmlException {
    return content;
  }

  public void setContent(String content) throws XmlException {
    this.content = content.getBytes(StandardCharsets.UTF_8);
  }

  public void setContent(byte[] content) throws XmlException {
    this.content = content;
  }

  public void delete() {
  }
}
