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
   * Reads the whole reader into memory; the caller closes it (and can still ask it, e.g. for its encoding).
   *
   * @param reader The reader.
   * @return The characters read.
   * @throws IOException If reading fails.
   */
  public static StringBuilder read(Reader reader) throws IOException {
    StringBuilder result = new StringBuilder();
    char[] buffer = new char[8192];
    int count;
    // Only the first count characters are new; the rest of the buffer can still hold an earlier
    // read's.
    while ((count = reader.read(buffer)) != -1) {
      result.append(buffer, 0, count);
    }
    return result;
  }

  /**
   * @param in The stream, read to its end.
   * @return The bytes read.
   * @throws IOException If reading fails.
   */
  public static byte[] readBytes(InputStream in) throws IOException {
    // The stream is left open; the caller closes it.
    return in.readAllBytes();
  }
}
