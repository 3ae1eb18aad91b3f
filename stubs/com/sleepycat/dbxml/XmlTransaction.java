/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.Transaction;

/**
 * A Berkeley DB transaction: the writes made in it are kept apart until it commits.
 */
public class XmlTransaction {

  final Transaction transaction;

  private boolean ended;

  XmlTransaction(Transaction transaction) {
    this.transaction = transaction;
  }

  public void commit() throws XmlException {
    end(true);
  }

  /**
   * Discards the writes; nothing is left to discard after the transaction has ended.
   */
  public void abort() throws XmlException {
    if (!ended) {
      end(false);
    }
  }

  private void end(boolean commit) throws XmlException {
    if (ended) {
      throw new XmlException(XmlException.TRANSACTION_ERROR, "The transaction has ended");
    }
    ended = true;
    try {
      if (commit) {
        transaction.commit();
      } else {
        transaction.abort();
      }
    } catch (DatabaseException e) {
      throw XmlException.of(e);
    }
  }

  /**
   * Frees nothing in this stub, unlike Berkeley DB XML, where delete frees the native object.
   */
  public void delete() {
  }
}
