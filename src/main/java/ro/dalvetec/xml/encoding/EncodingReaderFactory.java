package ro.dalvetec.xml.encoding;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * {@link EncodingSupport} under the names the JDBC trees use.
 */
public class EncodingReaderFactory extends EncodingSupport {

  private static final EncodingReaderFactory INSTANCE = new EncodingReaderFactory();

  public static EncodingReaderFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Opens a reader on an XML stream.
   *
   * @param in The stream.
   * @param systemId Where it comes from.
   * @param defaultEncoding The encoding when the stream gives none.
   */
  public Reader createReader(InputStream in, String systemId, Object context, String defaultEncoding, Object options)
      throws IOException {
    return createReader(in, defaultEncoding);
  }

  public static Reader createFileReader(File file) throws IOException {
    return INSTANCE.createReader(file);
  }

  public static Reader createStreamReader(InputStream in, String systemId, Object context, String defaultEncoding,
      Object options) throws IOException {
    return INSTANCE.createReader(in, systemId, context, defaultEncoding, options);
  }
}
