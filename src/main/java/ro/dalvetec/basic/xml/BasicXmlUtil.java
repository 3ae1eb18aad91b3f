package ro.dalvetec.basic.xml;

/**
 * XML name helpers.
 */
public final class BasicXmlUtil {

  private BasicXmlUtil() {
  }

  /**
   * @return The local part of a qualified name: <code>g:port</code> gives <code>port</code>.
   */
  public static String getLocalName(String qName) {
    // Without a colon indexOf gives -1, so the whole name is returned.
    return qName.substring(qName.indexOf(':') + 1);
  }
}
