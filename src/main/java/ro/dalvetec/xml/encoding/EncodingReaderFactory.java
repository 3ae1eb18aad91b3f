package ro.dalvetec.xml.encoding;

/**
 * {@link EncodingSupport} under the name the table models and repository nodes use.
 */
public class EncodingReaderFactory extends EncodingSupport {

  private static final EncodingReaderFactory INSTANCE = new EncodingReaderFactory();

  public static EncodingReaderFactory getInstance() {
    return INSTANCE;
  }
}
