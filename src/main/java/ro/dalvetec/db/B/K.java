package ro.dalvetec.db.B;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * A {@link DBConnectorException} under the name the Berkeley DB XML parts use.
 */
public class K extends DBConnectorException {

  public K(String message) {
    super(message);
  }
}
