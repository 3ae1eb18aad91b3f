package ro.dalvetec.db.A;

import ro.dalvetec.db.core.DBMessage;

/**
 * A {@link DBMessage} under the name the Berkeley DB XML parts use.
 */
public class F extends DBMessage {

  public F(int severity, String text, String title) {
    super(severity, text, title);
  }

  public F(Exception e, String title) {
    super(e, title);
  }
}
