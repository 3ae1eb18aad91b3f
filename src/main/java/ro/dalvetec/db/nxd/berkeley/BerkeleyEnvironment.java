package ro.dalvetec.db.nxd.berkeley;

import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.Environment;
import com.sleepycat.db.EnvironmentConfig;
import com.sleepycat.db.ErrorHandler;
import com.sleepycat.db.PanicHandler;
import com.sleepycat.dbxml.XmlManager;
import com.sleepycat.dbxml.XmlManagerConfig;

import java.io.File;
import java.io.IOException;

import ro.dalvetec.db.DBConnectionInfo;

/**
 * This class represents a Berkeley DB XML Environment
 */
public class BerkeleyEnvironment {

    /**
     * The Berkeley DB environment
     */
    private Environment environment = null;

    /**
     * The Berkeley DB XML manager
     */
    private XmlManager xmlManager = null;

    /**
     * Create a new Berkeley XML environment
     *
     * @param sessionInfo
     *            the session information
     * @param eh
     *            the error handler
     * @param panicH
     *            the panic handler
     * @throws DatabaseException
     *             if an exception occurs while creating environment
     */
    public BerkeleyEnvironment(DBConnectionInfo sessionInfo, ErrorHandler eh, PanicHandler panicH)
            throws DatabaseException {

       String homedir = sessionInfo.getHome();
       
       // The check runs before anything native is created, so a missing home fails early with
       // advice for the user.
       if (homedir == null || homedir.equals("")){
         throw new DatabaseException(
         " Error:Set the Berkeley DB XML environment home directory (DB_HOME) in <oXygen/> options.");
       }
       
       File envDir = new File(homedir);

       if (!envDir.isDirectory()) {
          throw new DatabaseException(envDir.getPath()
             + " does not exist or is not a directory.");
       }

       EnvironmentConfig envConfig = new EnvironmentConfig();
       
       // 5 * 1024 * 1024 = 5242880 bytes of cache.
       envConfig.setCacheSize(5*1024*1024);
       
       // Create environment, making it if it does not already exist.
       envConfig.setAllowCreate(true);
       envConfig.setInitializeCache(true);
       envConfig.setInitializeLogging(true);
       envConfig.setInitializeLocking(true);
       // Transactions are required for the transactional update in BerkeleyOutputStream.close.
       envConfig.setTransactional(true);
       // Recovery runs on every open, so an environment left by a crash is repaired before use.
       envConfig.setRunRecovery(true);

       envConfig.setPanicHandler(panicH);
       envConfig.setErrorHandler(eh);

       try {
          // The canonical path is used; getCanonicalFile can throw IOException, which is rethrown
          // as a DatabaseException.
          environment = new Environment(envDir.getCanonicalFile(),
             envConfig);
          
       } catch (IOException e) {
          throw new DatabaseException(e.getMessage());
       }

       XmlManagerConfig xmlManagerconfig = new XmlManagerConfig();
       // The manager takes over the environment, so closing the manager also closes the
       // environment.
       xmlManagerconfig.setAdoptEnvironment(true);
       xmlManagerconfig.setAllowExternalAccess(true);
       xmlManagerconfig.setAllowAutoOpen(true);
       
       xmlManager = new XmlManager(environment, xmlManagerconfig);

       /**
        * Setup the Berkeley DB XML logging.
        */
       XmlManager.setLogCategory(-1, true);

       // Any level name that is not recognised, null included, falls back to 8, the ERROR level.
       int logLevel = toLogLevel(sessionInfo.getLogLevel());
       // Turn off all the levels before enabling the selected one
       XmlManager.setLogLevel(1, false);
       XmlManager.setLogLevel(2, false);
       XmlManager.setLogLevel(4, false);
       XmlManager.setLogLevel(8, false);

       switch(logLevel){
       case 1:
         XmlManager.setLogLevel(1, true);
         break;
       case 2:
         XmlManager.setLogLevel(2, true);
         break;
       case 4:
         XmlManager.setLogLevel(4, true);
         break;
       case 8:
         XmlManager.setLogLevel(8, true);
         break;
       default:
         break;
       }
    }

    private int toLogLevel(String levelParam){
      if ("ERROR".equals(levelParam)){
        return 8;
      }
      if ("WARNING".equals(levelParam)){
        return 4;
      }
      if ("INFO".equals(levelParam)){
        return 2;
      }
      if ("DEBUG".equals(levelParam)){
        return 1;
      }
      //Default value
      return 8;
    }

    /**
     * Get a Berkeley XML manager
     *
     * @return XmlManager Berkeley XML manager
     */
    public XmlManager getXmlManager() {
       return xmlManager;
    }

    
    /**
     * Closes and releases the Berkeley XML manager.
     *
     * @throws DatabaseException
     *             if an exception occurs while closing the manager
     */
    public void close() throws DatabaseException {
       // The environment is closed along with the manager because the manager adopted it; delete
       // then frees the native manager.
       xmlManager.close();
       xmlManager.delete();
    }
}
