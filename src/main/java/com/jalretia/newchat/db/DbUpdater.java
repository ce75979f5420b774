/*
 * Brings the chat database schema up to date by running the SQL migration scripts for the stored
 * version and each later one, each statement in its own SqlClosure. update reads the current
 * version from DbInfo and, for a non-zero version, lets DbBackupStrategy back up the database once
 * before migrating. Each script is loaded through DbVersionUtils.
 */
package com.jalretia.newchat.db;

import com.jalretia.lib.Error.SQLScriptError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.db.providers.DbInfo;
import com.jalretia.newchat.db.sql.GenericStatement;
import com.jalretia.newchat.db.sql.SqlClosure;
import com.jalretia.newchat.db.sql.SqlScriptFromResourceReader;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DbUpdater
{
    private final DbHandler mDbHandler;
    private final DbInfo mDbInfo;
    private final BackupDbOperations mBackupDbOperations;
    private final DbVersionUtils mDbVersionUtils;

    public DbUpdater(
            final DbHandler dbHandler,
            final DbInfo dbInfo,
            final BackupDbOperations backupDbOperations
    )
    {
        mDbHandler = dbHandler;
        mDbInfo = dbInfo;
        mBackupDbOperations = backupDbOperations;

        mDbVersionUtils = new DbVersionUtils();
    }

    public void update()
            throws ChatDbException
    {
        int startVersion = mDbInfo.getVersion();
        DbBackupStrategy dbBackupStrategy = new DbBackupStrategy(mBackupDbOperations, startVersion);
        // Versions fall through so that every later migration is applied in order
        switch (startVersion)
        {
            // Version 0 runs script 0, then falls into case 1, where the backup is skipped because
            // the strategy treats version 0 as done, and then runs script 1.
            case 0:
                migrateDbToVersion(0);
            // Version 1 backs up to the version-1 file, then runs script 1.
            case 1:
                dbBackupStrategy.executeBackup();
                migrateDbToVersion(1);
                break;
            // Versions 2 and above (LAST_DB_VERSION is 2) need no migration.
            default:
                break;
        }
    }

    private void migrateDbToVersion(int version)
            throws ChatDbException
    {
        SqlScriptFromResourceReader sqlScriptFromFileReader;
        try
        {
            // A missing script is logged as critical and becomes a ChatDbException, which stops
            // the update.
            sqlScriptFromFileReader = mDbVersionUtils.getSqlScript(version);
        } catch (SQLScriptError ex)
        {
            ZELog.chat.crit("Cannot migrate ZxChat DB to version " + version + ". Migration script file was not found.");
            throw new ChatDbException("Missing migration script");
        }

        // Statements run in script order; the first failure throws, and later statements do not
        // run.
        for (GenericStatement sqlStatement : sqlScriptFromFileReader)
        {
            executeSqlStatement(sqlStatement);
        }
    }

    private int executeSqlStatement(final GenericStatement genericStatement)
            throws ChatDbException
    {
        Integer rowsUpdated = new SqlClosure<Integer>(mDbHandler)
        {

            @Override
            public Integer execute(Connection connection) throws ChatDbException
            {
                try
                {
                    Statement stmt = connection.createStatement();
                    // An SQL error is rethrown as a ChatDbException whose message is the failing
                    // SQL and whose cause is the SQLException.
                    return stmt.executeUpdate(genericStatement.sql());
                } catch (SQLException e)
                {
                    ChatDbException newEx = new ChatDbException(genericStatement.sql());
                    newEx.initCause(e);
                    throw newEx;
                }
            }

        }.execute();
        return rowsUpdated.intValue();
    }
}
