package ro.dalvetec.xml.encoding;

/**
 * {@link EncodingSupport} under the name the schema nodes use.
 */
public class EncodingDetector extends EncodingSupport {

  /**
   * This instance is separate from EncodingSupport's shared one.
   */
  private static final EncodingDetector INSTANCE = new EncodingDetector();

  public static EncodingDetector getInstance() {
    return INSTANCE;
  }
}
