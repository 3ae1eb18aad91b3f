package ro.dalvetec.db.nxd.xqj;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import ro.dalvetec.db.nxd.query.AbstractResultReader;
import ro.dalvetec.db.nxd.query.QueryException;
import ro.dalvetec.db.nxd.query.ResultItem;

/**
 * The result of an XQJ query, read one item ahead, so that an error in the first item is the query's error. It owns
 * the sequence, its expression and its connection, and closes them when disposed.
 */
class XQJResultReader extends AbstractResultReader {

  private final XQResultSequence sequence;

  private final XQConnection connection;

  private final XQPreparedExpression expression;

  private boolean hasNext;

  XQJResultReader(XQResultSequence sequence, XQConnection connection, XQPreparedExpression expression)
      throws QueryException {
    this.sequence = sequence;
    this.connection = connection;
    this.expression = expression;
    hasNext = advance();
  }

  private boolean advance() throws QueryException {
    try {
      return sequence.next();
    } catch (XQException e) {
      throw new QueryException(e);
    }
  }

  public boolean hasNext() {
    return hasNext;
  }

  public ResultItem next() throws QueryException {
    String item;
    try {
      // A null properties argument uses the driver's default serialization.
      item = sequence.getItemAsString(null);
    } catch (XQException e) {
      throw new QueryException(e);
    }
    // The current item is read before advancing, because moving the sequence on makes the current
    // item unavailable.
    hasNext = advance();
    // The lambda holds the string already read, so the returned item stays valid after the
    // sequence moves on or is closed.
    return () -> item;
  }

  @Override
  public void dispose() {
    try {
      sequence.close();
      expression.close();
      connection.close();
    } catch (XQException e) {
      // Nothing to do: the result is given up.
    }
  }
}
