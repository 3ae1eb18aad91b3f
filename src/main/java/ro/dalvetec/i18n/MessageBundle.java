package ro.dalvetec.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts of the program, read from <code>ro/dalvetec/i18n/messages.properties</code>.
 */
public class MessageBundle {

  private final ResourceBundle bundle;

  /**
   * This is package-private, so bundles are made inside this package.
   */
  MessageBundle(ResourceBundle bundle) {
    this.bundle = bundle;
  }

  /**
   * @param key The text's key.
   * @return The text, or the key itself when the bundle lacks it.
   */
  public String getString(String key) {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      // A missing key shows as the key itself rather than failing.
      return key;
    }
  }
}
