package ro.dalvetec.db.nxd.query;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

/**
 * A query result read item by item and written one item a line.
 */
public abstract class AbstractResultReader implements QueryResultSet {

  /**
   * Checked before each item, so cancelling stops the output between items.
   */
  protected boolean cancelled;

  /**
   * Where a subclass may gather the text before it is written.
   */
  protected StringWriter buffer;

  protected boolean prettyPrint;

  protected Result outputResult;

  public void setIndenting(boolean indent) {
    prettyPrint = indent;
  }

  public void serialize(StreamResult result) throws TransformerException {
    outputResult = result;
    buffer = new StringWriter();
    writeResult();
  }

  /**
   * Writes the items to {@link #outputResult}, one a line, until the reading is cancelled.
   */
  protected void writeResult() throws TransformerException {
    try {
      Writer writer = getWriter((StreamResult) outputResult);
      // A newline goes only between items: an empty result writes nothing, and the last item has
      // no trailing newline.
      for (boolean first = true; !cancelled && hasNext(); first = false) {
        writer.write((first ? "" : "\n") + next().getStringValue());
      }
      // The writer is flushed, not closed, so a caller's stream or writer stays open.
      writer.flush();
    } catch (QueryException | IOException e) {
      throw new TransformerException(e.getMessage(), e);
    }
  }

  /**
   * Releases what the reader holds.
   */
  public void dispose() {
  }

  protected Writer getWriter(StreamResult result) {
    return result.getWriter() != null ? result.getWriter()
        : new OutputStreamWriter(result.getOutputStream(), StandardCharsets.UTF_8);
  }

  public abstract boolean hasNext() throws QueryException;

  public abstract ResultItem next() throws QueryException;
}
