package ro.dalvetec.io;

import java.io.IOException;
import java.io.Reader;

import ro.dalvetec.basic.io.IOUtil;

/**
 * {@link IOUtil} under the name the JDBC trees use.
 */
public final class ReaderUtil {

  private ReaderUtil() {
  }

  /**
   * Reads the whole reader and closes it.
   */
  public static StringBuilder readAll(Reader reader) throws IOException {
    return IOUtil.read(reader);
  }
}
