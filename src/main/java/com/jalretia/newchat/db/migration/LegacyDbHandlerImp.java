package com.jalretia.newchat.db.migration;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.db.AbstractDbHandler;
import com.jalretia.newchat.db.BackupDbOperations;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.hsqldb.HsqlException;
import org.openzal.zal.Utils;

@Singleton
public class LegacyDbHandlerImp extends AbstractDbHandler implements LegacyDbHandler
{
  private static final String DATABASE_USERNAME = "DB_USERNAME_PLACEHOLDER";
  private static final String DATABASE_PASSWORD = "DB_PASSWORD_PLACEHOLDER";
  protected static final String LEGACY_DB_PATH = "/opt/zimbra/conf/jalretia/zxchat/";

  private final String mDatabaseUrl;

  private final BackupDbOperations mDebugDbOperation;

  @Inject
  public LegacyDbHandlerImp()
  {
    this("jdbc:hsqldb:file:" + LEGACY_DB_PATH + "db;create=false;ifexists=true; hsqldb.applog=0");
  }

  public LegacyDbHandlerImp(String databaseUrl)
  {
    mDatabaseUrl = databaseUrl;
    mDebugDbOperation = new BackupDbOperations(this);
  }

  public boolean init() throws SQLException, ZxError
  {
    init(mDatabaseUrl, DATABASE_USERNAME, DATABASE_PASSWORD);

    boolean databaseExists = true;

    try
    {
      getConnection().close();
    }
    catch(HsqlException ex)
    {
      // 465: the database does not exist
      if(Math.abs(ex.getErrorCode()) == 465) {
        databaseExists = false;
      }
      else {
        throw ex;
      }
    }

    return databaseExists;
  }

  public void execute(SqlStatement statement) throws SQLException
  {
    Connection connection = getConnection();
    Statement stmt = connection.createStatement();
    try
    {
      stmt.execute(statement.sql());
    }
    finally
    {
      DbUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(connection);
    }
  }

  @Override
  public String getLoggerName()
  {
    return "Old Chat DB Manager";
  }

  public void backupDb()
  {
    try {
      mDebugDbOperation.execBackup(LEGACY_DB_PATH);
    } catch (SQLException e) {
      ZELog.chat.warn(this, "Failed to backup the legacy database: "+ Utils.exceptionToString(e));
    }
  }

  public List<File> getDatabaseFiles() {
    return getDatabaseFiles(LEGACY_DB_PATH);
  }

  /** Populates a list with absolute path of database files.
   *  @param path is the path to the folder where the database is placed and, if needed, backed up
   */
  private List<File> getDatabaseFiles(String path) {
    File backupDirectory = new File(path);
    File[] files = backupDirectory.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (pathname.getName().startsWith("db.")
                || (pathname.isDirectory() && pathname.getName().equals("db")))
          return true;
        return false;
      }
    });

    if (files == null)
      return Collections.emptyList();

    return Arrays.asList(files);

  }
}
