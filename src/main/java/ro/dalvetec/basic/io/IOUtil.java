package ro.dalvetec.basic.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Stream helpers.
 */
public final class IOUtil {

  private IOUtil() {
  }

  /**
   * Reads the whole reader into memory and closes it.
   *
   * @param reader The reader.
   * @return The characters read.
   * @throws IOException If reading fails.
   */
  public static StringBuilder read(Reader reader) throws IOException {
    StringBuilder result = new StringBuilder();
    try (Reader r = reader) {
      char[] buffer = new char[8192];
      int count;
      while ((count = r.read(buffer)) != -1) {
        result.append(buffer, 0, count);
      }
    }
    return result;
  }

  /**
   * @param in The stream, read to its end.
   * @return The bytes read.
   * @throws IOException If reading fails.
   */
  public static byte[] readBytes(InputStream in) throws IOException {
    return in.readAllBytes();
  }
}
