/*
 * Wipes and rebuilds the chat database. The request must carry iamsure=true. The handler then
 * drops the PUBLIC schema with CASCADE, runs DbUpdater on a fresh handler to recreate it, and
 * clears the user cache so that users loaded from the dropped data are not served. Failures are
 * reported as ok=false with a message instead of an encoded error.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.MissingConfirmationParameterError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.db.BackupDbOperations;
import com.jalretia.newchat.db.DbHandlerProvider;
import com.jalretia.newchat.db.DbUpdater;
import com.jalretia.newchat.db.providers.DbInfo;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.db.sql.SqlClosure;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DoClearChatDatabaseHandler extends ZEPAPIHandler
{

  private final DbHandlerProvider mDbHandlerProvider;
  private final UserProvider mUserProvider;
  private final BackupDbOperations mBackupDbOperations;

  @Inject
  public DoClearChatDatabaseHandler(
      DbHandlerProvider dbHandlerProvider,
      UserProvider userProvider,
      BackupDbOperations backupDbOperations
  )
  {
    mDbHandlerProvider = dbHandlerProvider;
    mUserProvider = userProvider;
    mBackupDbOperations = backupDbOperations;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Defaults to false, so a request without the parameter is rejected before anything is
    // touched.
    Boolean sure = context.getBoolean("iamsure", false);
    if(!sure) {
      return encodeError(new MissingConfirmationParameterError("iamsure"));
    }

    // Used as the message of the ChatDbException if the drop fails.
    String resetDbStatement = "DROP SCHEMA PUBLIC CASCADE;";

    try {
      // SqlClosure supplies the connection from the provided handler to execute, and a
      // SQLException is rethrown as ChatDbException with the SQL error as its cause.
      new SqlClosure<Integer>(mDbHandlerProvider.provideHandler()) {
        @Override
        public Integer execute(Connection connection) throws ChatDbException
        {
          try {
            Statement stmt = connection.createStatement();
            return stmt.executeUpdate("DROP SCHEMA PUBLIC CASCADE;");
          } catch (SQLException e) {
            ChatDbException newEx = new ChatDbException(resetDbStatement);
            newEx.initCause(e);
            throw newEx;
          }
        }
      }.execute();
      // Recreate the schema from scratch
      DbInfo dbInfo = new DbInfo(0);
      new DbUpdater(mDbHandlerProvider.provideHandler(), dbInfo, mBackupDbOperations).update();
      // Runs only after the rebuild, so a failed rebuild skips it.
      mUserProvider.clearCache();
    } catch(Exception e) {
      String errorMessage = "Unable to reset the chat database: " + e.getMessage();
      ZELog.chat.warn(errorMessage);
      resp.json().put("ok", false);
      resp.json().put("message", errorMessage);
      return resp;
    }

    resp.json().put("message", "Database cleared.");
    resp.setOk();
    return resp;
  }
}
