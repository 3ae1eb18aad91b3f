package ro.dalvetec.db.nxd.berkeley;

import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * The program's localised texts under the name the Berkeley DB XML session uses.
 */
final class W {

  private W() {
  }

  static String A(String key) {
    return MessageBundleProvider.getMessageBundle().getString(key);
  }
}
