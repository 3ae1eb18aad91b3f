package ro.dalvetec.exml.options;

/**
 * The user's options, read from the system properties of the same name.
 */
public class Options {

  private static final Options INSTANCE = new Options();

  public static Options getInstance() {
    return INSTANCE;
  }

  /**
   * @param key The option, e.g. <code>xquery.wrap.result</code>.
   * @return Whether it is set to <code>true</code>.
   */
  public boolean getBooleanProperty(String key) {
    // Only a property whose text is "true", ignoring case, gives true; an unset property or any
    // other text gives false.
    return Boolean.getBoolean(key);
  }

  /**
   * @param key The option.
   * @param defaultValue Its value when it is not set.
   * @return Whether it is set to <code>true</code>.
   */
  public boolean getBooleanProperty(String key, boolean defaultValue) {
    // The default applies only when the property is unset, and any set text other than true gives
    // false.
    return System.getProperty(key) == null ? defaultValue : getBooleanProperty(key);
  }
}
