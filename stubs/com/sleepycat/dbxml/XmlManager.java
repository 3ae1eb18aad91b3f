/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXParseException;

import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.DatabaseType;
import com.sleepycat.db.Environment;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;

/**
 * Works on the containers of a Berkeley DB environment and runs queries over them. Queries read a container as
 * <code>collection("name")</code> and a document as <code>doc("container/document")</code>, relative to the base
 * URI <code>dbxml:/</code>.
 */
public class XmlManager {

  static final String SCHEME = "dbxml:/";

  private static final String NAMESPACE = "http://www.sleepycat.com/2002/dbxml";

  /**
   * The name of the database that holds the documents in a container's file.
   */
  private static final String DOCUMENTS = "documents";

  private final Environment environment;

  private final File home;

  private final XmlManagerConfig config;

  final Processor processor = new Processor(false);

  public XmlManager(Environment environment, XmlManagerConfig config) throws XmlException {
    this.environment = environment;
    this.config = config;
    try {
      home = environment.getHome();
    } catch (DatabaseException e) {
      throw XmlException.of(e);
    }
    processor.getUnderlyingConfiguration().setCollectionFinder((context, uri) -> collection(uri));
    processor.getUnderlyingConfiguration().getParseOptions().setErrorListener(new ErrorListener() {
      public void warning(TransformerException e) {
      }

      public void error(TransformerException e) {
      }

      public void fatalError(TransformerException e) {
      }
    });
    processor.registerExtensionFunction(function("metadata", ItemType.STRING, OccurrenceIndicator.ZERO_OR_ONE,
        arguments -> documentName(arguments[0].itemAt(0).getStringValue(), (XdmNode) arguments[1].itemAt(0)),
        ItemType.STRING, ItemType.ANY_NODE));
    processor.registerExtensionFunction(function("contains", ItemType.BOOLEAN, OccurrenceIndicator.ONE,
        arguments -> new XdmAtomicValue(fold(arguments[0]).contains(fold(arguments[1]))), ItemType.STRING,
        ItemType.STRING));
  }

  /**
   * @return The function <code>dbxml:name(arguments)</code>; each argument is optional.
   */
  private static ExtensionFunction function(String name, ItemType type, OccurrenceIndicator occurrence,
      Function<XdmValue[], XdmValue> body, ItemType... arguments) {
    return new ExtensionFunction() {
      public QName getName() {
        return new QName(NAMESPACE, name);
      }

      public SequenceType getResultType() {
        return SequenceType.makeSequenceType(type, occurrence);
      }

      public SequenceType[] getArgumentTypes() {
        return Arrays.stream(arguments)
            .map(argument -> SequenceType.makeSequenceType(argument, OccurrenceIndicator.ZERO_OR_ONE))
            .toArray(SequenceType[]::new);
      }

      public XdmValue call(XdmValue[] values) {
        return body.apply(values);
      }
    };
  }

  /**
   * @return The document's name for the metadata item <code>dbxml:name</code>, else nothing.
   */
  private static XdmValue documentName(String metadata, XdmNode node) {
    URI uri = node == null ? null : node.getRoot().getDocumentURI();
    if (!"dbxml:name".equals(metadata) || uri == null) {
      return XdmEmptySequence.getInstance();
    }
    String path = uri.toString();
    return new XdmAtomicValue(decode(path.substring(path.lastIndexOf('/') + 1)));
  }

  /**
   * @return The text in lower case without diacritics, for <code>dbxml:contains</code>.
   */
  private static String fold(XdmValue value) {
    String text = value.size() == 0 ? "" : value.itemAt(0).getStringValue();
    return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }

  /**
   * Sets which categories are logged; this replacement logs nothing.
   */
  public static void setLogCategory(int category, boolean enabled) throws XmlException {
  }

  /**
   * Sets which levels are logged; this replacement logs nothing.
   */
  public static void setLogLevel(int level, boolean enabled) throws XmlException {
  }

  /**
   * Closes the environment when the manager adopted it.
   */
  public void close() throws XmlException {
    if (config.adoptEnvironment) {
      try {
        environment.close();
      } catch (DatabaseException e) {
        throw XmlException.of(e);
      }
    }
  }

  /**
   * Nothing is released in this replacement, unlike Berkeley DB XML, where delete frees the
   * object's native resources.
   */
  public void delete() {
  }

  public XmlContainer openContainer(String name) throws XmlException {
    return open(name, false);
  }

  /**
   * Opens a container for writes in the transaction; the writes name the transaction.
   */
  public XmlContainer openContainer(XmlTransaction txn, String name) throws XmlException {
    return open(name, false);
  }

  /**
   * @return The new container, open.
   */
  public XmlContainer createContainer(String name) throws XmlException {
    if (file(name).exists()) {
      throw new XmlException(XmlException.CONTAINER_EXISTS, "Container exists: " + name);
    }
    return open(name, true);
  }

  private XmlContainer open(String name, boolean create) throws XmlException {
    if (!create && !file(name).isFile()) {
      throw new XmlException(XmlException.CONTAINER_NOT_FOUND, "Container not found: " + name);
    }
    DatabaseConfig databaseConfig = new DatabaseConfig();
    databaseConfig.setType(DatabaseType.BTREE);
    databaseConfig.setTransactional(true);
    databaseConfig.setAllowCreate(create);
    try {
      return new XmlContainer(this, name, environment.openDatabase(null, name, DOCUMENTS, databaseConfig));
    } catch (FileNotFoundException e) {
      throw new XmlException(XmlException.CONTAINER_NOT_FOUND, "Container not found: " + name);
    } catch (DatabaseException e) {
      throw XmlException.of(e);
    } catch (IllegalArgumentException e) {
      throw new XmlException(XmlException.INVALID_VALUE, name + " is not a container: " + e.getMessage());
    }
  }

  /**
   * @return 1 when the file is a container, else 0.
   */
  public int existsContainer(String name) throws XmlException {
    try {
      open(name, false).close();
      return 1;
    } catch (XmlException e) {
      return 0;
    }
  }

  public void removeContainer(String name) throws XmlException {
    open(name, false).close();
    try {
      environment.removeDatabase(null, name, null);
    } catch (DatabaseException | FileNotFoundException e) {
      throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
    }
  }

  public void renameContainer(String oldName, String newName) throws XmlException {
    open(oldName, false).close();
    if (file(newName).exists()) {
      throw new XmlException(XmlException.CONTAINER_EXISTS, "Container exists: " + newName);
    }
    try {
      environment.renameDatabase(null, oldName, null, newName);
    } catch (DatabaseException | FileNotFoundException e) {
      throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
    }
  }

  private File file(String name) {
    File file = new File(name);
    return file.isAbsolute() ? file : new File(home, name);
  }

  public XmlTransaction createTransaction() throws XmlException {
    try {
      return new XmlTransaction(environment.beginTransaction(null, null));
    } catch (DatabaseException e) {
      throw XmlException.of(e);
    }
  }

  public XmlInputStream createInputStream(InputStream in) throws XmlException {
    return new XmlInputStream(in);
  }

  public XmlUpdateContext createUpdateContext() throws XmlException {
    return new XmlUpdateContext();
  }

  public XmlQueryContext createQueryContext() throws XmlException {
    return new XmlQueryContext();
  }

  public XmlDocument createDocument() throws XmlException {
    return new XmlDocument(null, new byte[0]);
  }

  /**
   * Compiles a query; a static error's message ends with its line and column.
   */
  public XmlQueryExpression prepare(String query, XmlQueryContext context) throws XmlException {
    XQueryCompiler compiler = processor.newXQueryCompiler();
    compiler.setBaseURI(URI.create(SCHEME));
    compiler.declareNamespace("dbxml", NAMESPACE);
    List<TransformerException> errors = new ArrayList<>();
    compiler.setErrorListener(new ErrorListener() {
      public void warning(TransformerException e) {
      }

      public void error(TransformerException e) {
        errors.add(e);
      }

      public void fatalError(TransformerException e) {
        errors.add(e);
      }
    });
    try {
      return new XmlQueryExpression(this, compiler.compile(query));
    } catch (SaxonApiException e) {
      throw queryError(XmlException.QUERY_PARSER_ERROR, errors.isEmpty() ? e : errors.get(0));
    }
  }

  /**
   * @return The error, its message ending with <code>, line L, column C</code> when its place is known.
   */
  static XmlException queryError(int code, Exception e) {
    Throwable error = e instanceof SaxonApiException && e.getCause() != null ? e.getCause() : e;
    String message = error.getMessage();
    if (error instanceof XPathException && ((XPathException) error).getErrorCodeLocalPart() != null) {
      message = ((XPathException) error).getErrorCodeLocalPart() + ": " + message;
    }
    SourceLocator at = error instanceof TransformerException ? ((TransformerException) error).getLocator() : null;
    if (at != null && at.getLineNumber() > 0) {
      message += ", line " + at.getLineNumber() + ", column " + Math.max(at.getColumnNumber(), 0);
    }
    return new XmlException(code, message);
  }

  /**
   * Parses a document; a document that is not well-formed fails with the parser's message.
   */
  XdmNode parse(byte[] content, String name) throws XmlException {
    DocumentBuilder builder = processor.newDocumentBuilder();
    try {
      return builder.build(new StreamSource(new ByteArrayInputStream(content), name));
    } catch (SaxonApiException e) {
      Throwable cause = e;
      while (cause.getCause() != null && !(cause instanceof SAXParseException)) {
        cause = cause.getCause();
      }
      SAXParseException at = cause instanceof SAXParseException ? (SAXParseException) cause : null;
      throw new XmlException(XmlException.INDEXER_PARSER_ERROR, at == null ? e.getMessage()
          : at.getMessage() + ", line " + at.getLineNumber() + ", column " + at.getColumnNumber());
    }
  }

  XdmItem toItem(XmlValue value) throws XmlException {
    return value.document == null ? value.item
        : parse(value.document.getContent(), value.document.getName() == null ? null : SCHEME + value.document.getName());
  }

  /**
   * @return A container's documents, for <code>collection()</code>.
   */
  private ResourceCollection collection(String uri) throws XPathException {
    String name = uri == null ? "" : decode(uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri);
    List<Resource> resources = new ArrayList<>();
    try {
      // Every container named in collection() is opened here, whatever setAllowAutoOpen was given,
      // unlike Berkeley DB XML, which lets a query open a container it names only when auto-open
      // is allowed.
      XmlContainer container = openContainer(name);
      try {
        for (XmlDocument document : container.documents()) {
          resources.add(new XmlResource(parse(document.getContent(), uri(name, document.getName())).getUnderlyingNode()));
        }
      } finally {
        container.close();
      }
    } catch (XmlException e) {
      throw new XPathException(e.getMessage(), "FODC0002");
    }
    return new ResourceCollection() {
      public String getCollectionURI() {
        return uri;
      }

      public Iterator<String> getResourceURIs(XPathContext context) {
        return resources.stream().map(Resource::getResourceURI).iterator();
      }

      public Iterator<? extends Resource> getResources(XPathContext context) {
        return resources.iterator();
      }

      public boolean isStable(XPathContext context) {
        return true;
      }

      public boolean stripWhitespace(SpaceStrippingRule rules) {
        return false;
      }
    };
  }

  /**
   * @return A document for <code>doc()</code>: the input document by its name, a stored one by
   *         <code>dbxml:/container/document</code>, or, when external access is allowed, any other.
   */
  Source resolve(String href, String base, XmlDocument input) throws TransformerException {
    if (input != null && href.equals(input.name)) {
      return new StreamSource(new ByteArrayInputStream(input.content), SCHEME + href);
    }
    String uri = URI.create(base == null ? SCHEME : base).resolve(href).toString();
    if (uri.startsWith(SCHEME)) {
      String path = uri.substring(SCHEME.length());
      int slash = path.lastIndexOf('/');
      try {
        // The container named in a doc() URI is opened here even when auto-open is not allowed,
        // unlike Berkeley DB XML, which needs that setting for a query to open a container it
        // names.
        XmlContainer container = openContainer(decode(path.substring(0, Math.max(slash, 0))));
        try {
          byte[] content = container.getDocument(decode(path.substring(slash + 1)), null).getContent();
          return new StreamSource(new ByteArrayInputStream(content), uri);
        } finally {
          container.close();
        }
      } catch (XmlException e) {
        throw new TransformerException(e.getMessage());
      }
    }
    if (!config.allowExternalAccess) {
      throw new TransformerException("External access is not allowed: " + uri);
    }
    return null;
  }

  /**
   * @return The URI of a stored document.
   */
  static String uri(String container, String document) {
    return SCHEME + encode(container) + "/" + encode(document);
  }

  private static String encode(String name) {
    return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
  }

  static String decode(String name) {
    return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}
