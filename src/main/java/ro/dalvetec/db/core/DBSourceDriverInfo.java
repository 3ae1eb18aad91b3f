package ro.dalvetec.db.core;

import java.util.List;

/**
 * A driver definition: the class of its data source and the jar files it is loaded from.
 */
public class DBSourceDriverInfo {

  private final String driverClassName;

  private final List<String> driverLibraries;

  public DBSourceDriverInfo(String driverClassName, List<String> driverLibraries) {
    this.driverClassName = driverClassName;
    // The list is stored by reference, so later changes to the caller's list show through
    // getDriverLibraries.
    this.driverLibraries = driverLibraries;
  }

  public String getDriverClassName() {
    return driverClassName;
  }

  /**
   * @return The paths of the driver's jar files.
   */
  public List<String> getDriverLibraries() {
    return driverLibraries;
  }
}
