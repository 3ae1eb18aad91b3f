/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import java.nio.charset.StandardCharsets;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;

/**
 * One value: a text, a stored document, or an item of a query's result.
 */
public class XmlValue {

  final XdmItem item;

  final XmlDocument document;

  private final Processor processor;

  public XmlValue(String value) throws XmlException {
    this(new XdmAtomicValue(value), null, null);
  }

  public XmlValue(XmlDocument document) throws XmlException {
    this(null, document, null);
  }

  XmlValue(XdmItem item, XmlDocument document, Processor processor) {
    this.item = item;
    this.document = document;
    this.processor = processor;
  }

  /**
   * @return The document the value is or belongs to.
   */
  public XmlDocument asDocument() throws XmlException {
    if (document != null) {
      return document;
    }
    if (!(item instanceof XdmNode)) {
      throw new XmlException(XmlException.INVALID_VALUE, "The value is not a node: " + item);
    }
    XdmNode root = (XdmNode) item;
    while (root.getParent() != null) {
      root = root.getParent();
    }
    String uri = root.getDocumentURI() == null ? "" : root.getDocumentURI().toString();
    return new XmlDocument(XmlManager.decode(uri.substring(uri.lastIndexOf('/') + 1)),
        serialize(root).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @return The text of an atomic value, the markup of a node or a document.
   */
  public String asString() throws XmlException {
    if (document != null) {
      return new String(document.getContent(), StandardCharsets.UTF_8);
    }
    return item instanceof XdmNode ? serialize((XdmNode) item) : item.getStringValue();
  }

  private String serialize(XdmNode node) throws XmlException {
    if (node.getNodeKind() == XdmNodeKind.ATTRIBUTE) {
      return node.getNodeName() + "=\"" + node.getStringValue().replace("\"", "&quot;") + "\"";
    }
    Serializer serializer = processor.newSerializer();
    serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
    try {
      return serializer.serializeNodeToString(node);
    } catch (SaxonApiException e) {
      throw new XmlException(XmlException.QUERY_EVALUATION_ERROR, e.getMessage());
    }
  }

  /**
   * Frees nothing in this stub, unlike Berkeley DB XML, where delete frees the native object.
   */
  public void delete() {
  }
}
