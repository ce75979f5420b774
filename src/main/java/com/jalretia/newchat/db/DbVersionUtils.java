/*
 * Maps a schema version to its bundled SQL migration script and reports the latest version.
 * getSqlScript builds the resource path, then populates a SqlScriptFromResourceReader from it,
 * letting SQLScriptError propagate.
 */
package com.jalretia.newchat.db;

import com.jalretia.lib.Error.SQLScriptError;
import com.jalretia.newchat.db.sql.SqlScriptFromResourceReader;

import java.io.File;

public class DbVersionUtils
{
    /**
     * The highest version; DbUpdater migrates nothing for a database already at it.
     */
    public static final int LAST_DB_VERSION = 2;
    private final String SQL_PATH = "sql";
    private final String SQL_FILE_PREFIX = "db_chat_version_";
    private final String SQL_FILE_SUFFIX = ".sql";

    /**
     * @throws com.jalretia.lib.Error.SQLScriptError if the SQL script file can't be found
     */
    public SqlScriptFromResourceReader getSqlScript(int version) throws SQLScriptError {
        String scriptPath = getSqlResourcePath(version);
        SqlScriptFromResourceReader sqlScriptFromFileReader = new SqlScriptFromResourceReader(scriptPath);
        sqlScriptFromFileReader.populate();
        return sqlScriptFromFileReader;
    }

    public String getSqlResourcePath(int version)
    {
        // For version 1 this gives sql/db_chat_version_1.sql where File.separator is a slash.
        return SQL_PATH + File.separator + SQL_FILE_PREFIX + version + SQL_FILE_SUFFIX;
    }

    public int getLastVersion()
    {
        return LAST_DB_VERSION;
    }
}
