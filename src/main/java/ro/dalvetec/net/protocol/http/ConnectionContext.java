package ro.dalvetec.net.protocol.http;

/**
 * Tells the HTTP layer what the current thread's traffic is for.
 */
public class ConnectionContext {

  private static final ConnectionContext INSTANCE = new ConnectionContext();

  /**
   * Each thread sees only its own mode, and a thread that never set one gets null.
   */
  private final ThreadLocal<ConnectionMode> mode = new ThreadLocal<>();

  public static ConnectionContext getInstance() {
    return INSTANCE;
  }

  /**
   * @param mode The mode of the current thread, <code>null</code> to clear it.
   */
  public void setMode(ConnectionMode mode) {
    this.mode.set(mode);
  }

  public ConnectionMode getMode() {
    return mode.get();
  }
}
