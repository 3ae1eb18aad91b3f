/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sleepycat.db.Cursor;
import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseEntry;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.LockMode;
import com.sleepycat.db.OperationStatus;
import com.sleepycat.db.Transaction;

/**
 * An open container: a Berkeley DB database of documents, their content by their names.
 */
public class XmlContainer {

  private final XmlManager manager;

  private final String name;

  private final Database database;

  private boolean closed;

  XmlContainer(XmlManager manager, String name, Database database) {
    this.manager = manager;
    this.name = name;
    this.database = database;
  }

  /**
   * @return The name the container was opened by.
   */
  public String getName() throws XmlException {
    return name;
  }

  /**
   * @return A value for each document, in the order of their names.
   */
  public XmlResults getAllDocuments(XmlDocumentConfig config) throws XmlException {
    List<XmlValue> values = new ArrayList<>();
    for (XmlDocument document : documents()) {
      values.add(new XmlValue(document));
    }
    return new XmlResults(values);
  }

  List<XmlDocument> documents() throws XmlException {
    List<XmlDocument> documents = new ArrayList<>();
    try {
      Cursor cursor = database.openCursor(null, null);
      try {
        DatabaseEntry key = new DatabaseEntry();
        DatabaseEntry data = new DatabaseEntry();
        while (cursor.getNext(key, data, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
          documents.add(new XmlDocument(new String(bytes(key), StandardCharsets.UTF_8), bytes(data)));
        }
      } finally {
        cursor.close();
      }
    } catch (DatabaseException e) {
      throw XmlException.of(e);
    }
    return documents;
  }

  /**
   * Stores a new document in the transaction; it reads and closes the stream.
   *
   * @return The document's name.
   */
  public String putDocument(XmlTransaction txn, String name, XmlInputStream in, XmlUpdateContext context)
      throws XmlException {
    byte[] content;
    try {
      content = in.in.readAllBytes();
    } catch (IOException e) {
      throw new XmlException(XmlException.INDEXER_PARSER_ERROR, e.getMessage());
    } finally {
      in.delete();
    }
    manager.parse(content, XmlManager.uri(this.name, name));
    try {
      if (database.putNoOverwrite(txn.transaction, key(name), new DatabaseEntry(content)) != OperationStatus.SUCCESS) {
        throw new XmlException(XmlException.UNIQUE_ERROR, "Document exists: " + name);
      }
    } catch (DatabaseException e) {
      throw XmlException.of(e);
    }
    return name;
  }

  public XmlDocument getDocument(String name, XmlDocumentConfig config) throws XmlException {
    return get(null, name);
  }

  public XmlDocument getDocument(XmlTransaction txn, String name) throws XmlException {
    return get(txn.transaction, name);
  }

  private XmlDocument get(Transaction txn, String name) throws XmlException {
    DatabaseEntry data = new DatabaseEntry();
    try {
      if (database.get(txn, key(name), data, LockMode.DEFAULT) != OperationStatus.SUCCESS) {
        throw new XmlException(XmlException.DOCUMENT_NOT_FOUND, "Document not found: " + name);
      }
    } catch (DatabaseException e) {
      throw XmlException.of(e);
    }
    return new XmlDocument(name, bytes(data));
  }

  /**
   * Replaces the content of the stored document of the same name, in the transaction.
   */
  public void updateDocument(XmlTransaction txn, XmlDocument document, XmlUpdateContext context)
      throws XmlException {
    get(txn.transaction, document.getName());
    manager.parse(document.getContent(), XmlManager.uri(name, document.getName()));
    try {
      database.put(txn.transaction, key(document.getName()), new DatabaseEntry(document.getContent()));
    } catch (DatabaseException e) {
      throw XmlException.of(e);
    }
  }

  public void close() throws XmlException {
    if (!closed) {
      closed = true;
      try {
        database.close();
      } catch (DatabaseException e) {
        throw XmlException.of(e);
      }
    }
  }

  /**
   * Empty in this stub; in Berkeley DB XML's Java API delete() frees the native object behind the
   * container.
   */
  public void delete() {
  }

  private static DatabaseEntry key(String name) {
    return new DatabaseEntry(name.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] bytes(DatabaseEntry entry) {
    return Arrays.copyOfRange(entry.getData(), entry.getOffset(), entry.getOffset() + entry.getSize());
  }
}
