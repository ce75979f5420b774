/*
 * Concrete chat database handler. On start it registers the HSQLDB and DBCP pooling JDBC drivers,
 * builds the pool through AbstractDbHandler.init, and checks that the database-update switch can
 * turn on. It then reads the stored DbInfo and runs DbUpdater to migrate the schema. Any failure
 * during start reaches the caller as a ServiceStartException. shutdown sends SHUTDOWN, then
 * deregisters those two driver kinds from DriverManager.
 */
package com.jalretia.newchat.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.services.ChatDbUpdatedToLastVersion;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.newchat.db.mappers.DbInfoMapper;
import com.jalretia.newchat.db.providers.DbInfo;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.commons.dbcp.PoolingDriver;
import org.hsqldb.jdbc.JDBCDriver;
import org.openzal.zal.Utils;

@Singleton
public class DbHandlerImpl extends AbstractDbHandler implements ZELogger {

  private final ChatDbUpdatedToLastVersion mChatDbUpdatedToLastVersion;
  private String           mDatabaseUrl;
  private String DATABASE_USERNAME = "jalretia";
  private String DATABASE_PASSWORD = "DB_PASSWORD_PLACEHOLDER";

  @Inject
  public DbHandlerImpl(ChatDbUpdatedToLastVersion chatDbUpdatedToLastVersion)
          throws SQLException, ZxError {
    // The injected constructor uses the default file-based HSQLDB URL; the other constructor
    // accepts any URL.
    this(chatDbUpdatedToLastVersion, "jdbc:hsqldb:file:/opt/zimbra/conf/jalretia/zxchat/db2");
  }

  public DbHandlerImpl(ChatDbUpdatedToLastVersion chatDbUpdatedToLastVersion, String databaseUrl) throws SQLException, ZxError {
    mChatDbUpdatedToLastVersion = chatDbUpdatedToLastVersion;
    mDatabaseUrl = databaseUrl;
  }

  /**
   * Order matters here: the pool must exist before DbInfoMapper, BackupDbOperations and DbUpdater
   * use this handler for connections.
   */
  private void init() throws ZxError, SQLException {
    try {
      // Driver registration errors are logged and rethrown unchecked, carrying only the message.
      DriverManager.registerDriver(JDBCDriver.driverInstance);
      DriverManager.registerDriver(new PoolingDriver());
    } catch( Throwable t ) {
      ZELog.chat.warn("Exception: " + Utils.exceptionToString(t));
      throw new RuntimeException(t.getMessage());
    }

    init(mDatabaseUrl, DATABASE_USERNAME, DATABASE_PASSWORD);
    try
    {
      SwitchConditionNotification switchConditionNotification = new SwitchConditionNotification();
      // When offToOn refuses, the notification's message becomes the exception text.
      boolean conditionOk = mChatDbUpdatedToLastVersion.offToOn(
              switchConditionNotification);
      if (!conditionOk)
      {
        throw new RuntimeException(switchConditionNotification.getNotificationMessage());
      }
      DbInfoMapper dbInfoMapper = new DbInfoMapper(this);
      DbInfo dbInfo = dbInfoMapper.get();
      BackupDbOperations backupDbOperations = new BackupDbOperations(this);
      DbUpdater dbUpdater = new DbUpdater(this, dbInfo, backupDbOperations);
      dbUpdater.update();
    } catch (Throwable e)
    {
      ZELog.chat.warn("Exception: " + Utils.exceptionToString(e));
      // Wraps any failure, including the switch refusal above, so start reports it as a
      // ServiceStartException.
      throw new RuntimeException(e);
    }

  }

  /**
   * Reads the database info anew on each call.
   */
  public DbInfo getDatabaseInfo()
          throws SQLException, ChatDbException
  {
    DbInfoMapper dbInfoMapper = new DbInfoMapper(this);
    return dbInfoMapper.get();
  }

  @Override
  public void shutdown() {
    super.shutdown();
    Enumeration<Driver> drivers = DriverManager.getDrivers();
    while (drivers.hasMoreElements()) {
      Driver driver = drivers.nextElement();
      // Only HSQLDB and pooling drivers are removed; the first deregistration failure ends the
      // loop with a RuntimeException.
      if (driver instanceof JDBCDriver || driver instanceof PoolingDriver) {
        try {
          DriverManager.deregisterDriver(driver);
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  @Override
  public void start()
          throws Service.ServiceStartException {
    try
    {
      init();
    } catch (Exception e) {
      throw new Service.ServiceStartException("Unable to start chat DB handler", e);
    }
  }
}
