package ro.dalvetec.basic.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IOStreamUtil {

  private IOStreamUtil() {
  }

  /**
   * Closes a stream, ignoring a failure; <code>null</code> is accepted.
   */
  public static void closeQuietly(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        // Nothing to do: the stream is given up.
      }
    }
  }
}
