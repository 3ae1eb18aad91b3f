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
   * Closes a stream, if any, ignoring a failure to close it.
   */
  public static void closeQuietly(Closeable stream) {
    if (stream != null) {
      // Only an IOException is swallowed; a runtime exception from close still propagates.
      try {
        stream.close();
      } catch (IOException e) {
        // Closed anyway.
      }
    }
  }
}
