/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import com.sleepycat.db.DatabaseException;

/**
 * A failure, with its Berkeley DB XML error code.
 */
public class XmlException extends DatabaseException {

  public static final int DOCUMENT_NOT_FOUND = 11;
  public static final int DATABASE_ERROR = 5;
  public static final int INDEXER_PARSER_ERROR = 4;
  public static final int QUERY_PARSER_ERROR = 6;
  public static final int QUERY_EVALUATION_ERROR = 8;
  public static final int CONTAINER_EXISTS = 12;
  public static final int INVALID_VALUE = 14;
  public static final int CONTAINER_NOT_FOUND = 17;
  public static final int TRANSACTION_ERROR = 18;
  public static final int UNIQUE_ERROR = 19;

  private final int errorCode;

  public XmlException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  static XmlException of(DatabaseException e) {
    return e instanceof XmlException ? (XmlException) e : new XmlException(DATABASE_ERROR, e.getMessage());
  }
}
