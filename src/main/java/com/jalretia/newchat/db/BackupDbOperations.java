/*
 * Runs a backup statement on a connection from the handler, after making sure the target folder
 * exists. The statement and the connection are closed in finally blocks even when the statement
 * fails.
 */
package com.jalretia.newchat.db;

import com.google.inject.Inject;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Backs the database up into a .tar.gz archive, the database staying online.
 */
public class BackupDbOperations
{
  private final DbHandler mDbHandler;

  public BackupDbOperations(DbHandler dbHandler)
  {
    mDbHandler = dbHandler;
  }

  @Inject
  public BackupDbOperations(DbHandlerImpl dbHandler)
  {
    mDbHandler = dbHandler;
  }

  public void execBackup(String backupPath) throws SQLException
  {
    File parent = new File(backupPath).getParentFile();
    // Creates missing parent folders; a path with no parent folder skips this step.
    if (parent != null && !parent.exists() && !parent.mkdirs())
    {
      throw new SQLException("Unable to create " + parent.getPath());
    }
    Connection connection = mDbHandler.getConnection();
    try
    {
      Statement statement = connection.createStatement();
      try
      {
        // Single quotes in the path are doubled so they stay inside the SQL string literal; NOT
        // BLOCKING lets the database keep serving while the backup runs.
        statement.execute("BACKUP DATABASE TO '" + backupPath.replace("'", "''") + "' NOT BLOCKING");
      }
      finally
      {
        statement.close();
      }
    }
    finally
    {
      connection.close();
    }
  }
}
