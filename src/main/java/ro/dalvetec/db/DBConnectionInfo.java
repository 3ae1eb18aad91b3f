package ro.dalvetec.db;

import java.util.HashMap;
import java.util.Properties;

/**
 * Connection settings of one database: the connector, its driver class, URL, user and password.
 */
public class DBConnectionInfo {

  private final Properties settings;

  /**
   * @param settings The settings, under the keys <code>connector</code>, <code>driver</code>, <code>url</code>,
   *          <code>user</code> and <code>password</code>.
   */
  public DBConnectionInfo(Properties settings) {
    // The Properties is kept, not copied: setPort changes the caller's object too.
    this.settings = settings;
  }

  /**
   * @return The name of the connector whose session serves these settings.
   */
  public String getConnector() {
    return settings.getProperty("connector");
  }

  /**
   * @return The driver class.
   */
  public String getDriverClass() {
    return settings.getProperty("driver");
  }

  /**
   * @return The connection URL.
   */
  public String getURL() {
    return settings.getProperty("url");
  }

  /**
   * @return The user name.
   */
  public String getUsername() {
    return settings.getProperty("user");
  }

  /**
   * @return The password.
   */
  public String getPassword() {
    // Unlike most getters here, an absent key gives an empty text, not null.
    return settings.getProperty("password", "");
  }

  /**
   * @return The collection the session starts at, e.g. <code>/db</code> (key <code>initialDatabase</code>).
   */
  public String getInitialDatabase() {
    return settings.getProperty("initialDatabase", "");
  }

  /**
   * @return Whether the connection uses SSL (key <code>additionalCheck</code>).
   */
  public boolean isSslEnabled() {
    // Absent, or anything but "true" in any case, means no SSL.
    return Boolean.parseBoolean(settings.getProperty("additionalCheck"));
  }

  /**
   * @return The name of the driver definition (key <code>driver</code>).
   */
  public String getDriverName() {
    // Same key as getDriverClass, so both return one value.
    return getDriverClass();
  }

  /**
   * @return The home folder of an embedded database's environment, DB_HOME (key <code>home</code>).
   */
  public String getHome() {
    return settings.getProperty("home");
  }

  /**
   * @return The level of an embedded database's log: ERROR, WARNING, INFO or DEBUG (key <code>logLevel</code>).
   */
  public String getLogLevel() {
    return settings.getProperty("logLevel");
  }

  /**
   * @return The driver's own properties, given under keys <code>property.NAME</code>.
   */
  public HashMap<String, String> getProperties() {
    HashMap<String, String> properties = new HashMap<>();
    // stringPropertyNames also lists keys from the Properties' defaults.
    for (String key : settings.stringPropertyNames()) {
      if (key.startsWith("property.")) {
        // The prefix is dropped: property.loginTimeout=30 gives loginTimeout=30.
        properties.put(key.substring("property.".length()), settings.getProperty(key));
      }
    }
    return properties;
  }

  /**
   * @return The server's host (key <code>host</code>).
   */
  public String getHost() {
    return settings.getProperty("host");
  }

  /**
   * @return The server's port (key <code>port</code>).
   */
  public String getPort() {
    return settings.getProperty("port");
  }

  /**
   * Points the session at another port of the same host.
   */
  public void setPort(String port) {
    // Changes the shared Properties, so later getPort calls and other holders see the new port.
    settings.setProperty("port", port);
  }
}
