package ro.dalvetec.exml.H;

import ro.dalvetec.exml.options.Options;

/**
 * The {@link Options} under the names the Berkeley DB XML parts use.
 */
public class h extends Options {

  private static final h INSTANCE = new h();

  public static h E() {
    return INSTANCE;
  }

  /**
   * @param key The option.
   * @param defaultValue Its value when it is not set.
   * @return Whether it is set to <code>true</code>.
   */
  public boolean A(String key, boolean defaultValue) {
    return System.getProperty(key) == null ? defaultValue : getBooleanProperty(key);
  }
}
