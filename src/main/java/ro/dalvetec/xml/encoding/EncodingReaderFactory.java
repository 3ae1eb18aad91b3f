/*
 * Static front for one shared EncodingSupport: each static method passes its arguments unchanged
 * to that instance's matching createReader, so callers get the byte-order-mark and declaration
 * detection without holding an instance.
 */
package ro.dalvetec.xml.encoding;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * {@link EncodingSupport} under the name the table models and repository nodes use.
 */
public class EncodingReaderFactory extends EncodingSupport {

  private static final EncodingReaderFactory INSTANCE = new EncodingReaderFactory();

  public static EncodingReaderFactory getInstance() {
    return INSTANCE;
  }

  /**
   * The file's URI becomes the system ID and UTF-8 is the fallback encoding.
   */
  public static Reader createFileReader(File file) throws IOException {
    return INSTANCE.createReader(file);
  }

  public static Reader createStreamReader(InputStream in, String systemId, Object contentType, String fallbackEncoding,
      Object options) throws IOException {
    return INSTANCE.createReader(in, systemId, contentType, fallbackEncoding, options);
  }
}
