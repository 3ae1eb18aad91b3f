package ro.dalvetec.db.nxd;

import ro.dalvetec.db.core.DBSourceDriverInfo;
import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * A session whose data source is made from a driver definition.
 */
public interface DataSourceSession {

  /**
   * Makes the data source.
   *
   * @param parentLoader The class loader of the driver's jar files.
   * @param driverInfo The driver definition, <code>null</code> when it no longer exists.
   * @throws DBConnectorException If the data source cannot be made.
   */
  void initializeDataSource(ClassLoader parentLoader, DBSourceDriverInfo driverInfo) throws DBConnectorException;
}
