package ro.dalvetec.db.nxd.query;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

/**
 * An {@link XQueryResult} read from the rows of a JDBC result set: one value a row, written one a line.
 */
public abstract class XQueryResultBase implements XQueryResult {

  private final ResultSet resultSet;

  public XQueryResultBase(ResultSet resultSet) {
    this.resultSet = resultSet;
  }

  /**
   * @return The value of the current row.
   */
  public abstract String readValue(ResultSet resultSet) throws SQLException;

  /**
   * Indenting is ignored: each value is written as readValue returns it.
   */
  public void setIndenting(boolean indent) {
  }

  public void serialize(StreamResult result) throws TransformerException {
    // The result set is closed when writing ends or fails, so the result can be written only once.
    try (ResultSet rs = resultSet) {
      Writer writer = result.getWriter() != null ? result.getWriter()
          : new OutputStreamWriter(result.getOutputStream(), StandardCharsets.UTF_8);
      for (boolean first = true; rs.next(); first = false) {
        writer.write((first ? "" : "\n") + readValue(rs));
      }
      writer.flush();
    } catch (SQLException | IOException e) {
      throw new TransformerException(e.getMessage(), e);
    }
  }
}
