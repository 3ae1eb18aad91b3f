package ro.dalvetec.basic.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers that do not fail.
 */
public final class IOStreamUtil {

  private IOStreamUtil() {
  }

  /**
   * Closes a stream, quietly; <code>null</code> is accepted.
   */
  public static void closeQuietly(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
        // Nothing to do: the stream is given up.
      }
    }
  }
}
