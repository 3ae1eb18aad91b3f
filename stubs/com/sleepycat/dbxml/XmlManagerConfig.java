/*
 * Replacement for Berkeley DB XML's Java API, which no registry serves: only the members the Berkeley DB XML
 * connector calls, written from its calls. Containers are Berkeley DB databases in the environment's home folder
 * (com.sleepycat.db, real); queries are run by Saxon-HE.
 */
package com.sleepycat.dbxml;

/**
 * How a manager works with its environment.
 */
public class XmlManagerConfig {

  boolean adoptEnvironment;

  boolean allowExternalAccess;

  boolean allowAutoOpen;

  public void setAdoptEnvironment(boolean adopt) {
    adoptEnvironment = adopt;
  }

  /**
   * @param allow Whether queries may read documents from outside the environment (file: and http: URIs).
   */
  public void setAllowExternalAccess(boolean allow) {
    allowExternalAccess = allow;
  }

  /**
   * @param allow Whether queries may open the containers they name.
   */
  public void setAllowAutoOpen(boolean allow) {
    allowAutoOpen = allow;
  }
}
