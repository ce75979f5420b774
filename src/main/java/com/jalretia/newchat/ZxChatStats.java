/*
 * Collects chat database statistics into a JSON object: the schema version read through
 * DbInfoMapper and the row counts of the RELATIONSHIP and USER tables. One handler is obtained
 * from the provider and shared by the version lookup and both counts. Each count runs a single
 * COUNT(*) query inside a SqlClosure. A ChatDbException from any step is logged as a warning and
 * yields an empty JSON object, while a ZimbraException passes to the caller.
 */
package com.jalretia.newchat;

import com.google.inject.Inject;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.db.DbHandler;
import com.jalretia.newchat.db.DbHandlerProvider;
import com.jalretia.newchat.db.mappers.DbInfoMapper;
import com.jalretia.newchat.db.providers.DbInfo;
import com.jalretia.newchat.db.sql.GenericStatement;
import com.jalretia.newchat.db.sql.SqlClosure;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class ZxChatStats
{
  private final DbHandlerProvider mDbHandlerProvider;

  @Inject
  public ZxChatStats(
    DbHandlerProvider dbHandlerProvider
  )
  {
    mDbHandlerProvider = dbHandlerProvider;
  }

  public JSONObject compute() throws ZimbraException, ChatDbException
  {
    try
    {
      DbHandler dbHandler = mDbHandlerProvider.provideHandler();
      final DbInfoMapper infoMapper = new DbInfoMapper(dbHandler);

      JSONObject stats = new JSONObject();
      DbInfo dbInfo = infoMapper.get();

      stats.put("chatDbVersion", dbInfo.getVersion());
      stats.put("chatRelations", getRelationshipsCount(dbHandler));
      stats.put("chatUsers", getChatUsers(dbHandler));
      return stats;
    }
    catch (ChatDbException ex)
    {
      // Partial results are discarded: if the user count fails after the version and relationship
      // count were put, the caller still gets an empty object.
      ZELog.core.warn(Utils.exceptionToString(ex));
      return new JSONObject();
    }

  }

  private int getRelationshipsCount(DbHandler dbHandler) throws ChatDbException, ZimbraException
  {
    final GenericStatement countRelationshipsStatement = new GenericStatement("SELECT COUNT(*) FROM RELATIONSHIP");
    // The anonymous closure receives a Connection from SqlClosure and runs right away through the
    // trailing execute() call. Its Integer result is unboxed to int.
    return new SqlClosure<Integer>(dbHandler){
      @Override
      public Integer execute(Connection connection) throws ChatDbException
      {
        try
        {
          Statement stmt = connection.createStatement();
          ResultSet rs = stmt.executeQuery(countRelationshipsStatement.sql());
          // COUNT(*) without GROUP BY returns exactly one row, so the first column of the first
          // row holds the count.
          rs.next();
          return rs.getInt(1);
        }
        catch (SQLException e)
        {
          // SQLException is rewrapped so the closure throws only ChatDbException, with the
          // original kept as the cause.
          ChatDbException newEx = new ChatDbException(e.getMessage());
          newEx.initCause(e);
          throw newEx;
        }
      }
    }.execute();
  }

  private int getChatUsers(DbHandler dbHandler) throws ChatDbException, ZimbraException
  {
    final GenericStatement countUsersStatement = new GenericStatement("SELECT COUNT(*) FROM USER");
    // Same pattern as the relationship count, against the USER table.
    return new SqlClosure<Integer>(dbHandler){
      @Override
      public Integer execute(Connection connection) throws ChatDbException
      {
        try
        {
          Statement stmt = connection.createStatement();
          ResultSet rs = stmt.executeQuery(countUsersStatement.sql());
          rs.next();
          return rs.getInt(1);
        }
        catch (SQLException e)
        {
          ChatDbException newEx = new ChatDbException(e.getMessage());
          newEx.initCause(e);
          throw newEx;
        }
      }
    }.execute();
  }
}
