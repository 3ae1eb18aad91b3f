package ro.dalvetec.net.protocol.http;

/**
 * What the traffic of a thread is for.
 */
public enum ConnectionMode {
  /** A query sent to a database. */
  DATABASE_QUERY
}
