/*
 * Reports the chat server's state for an admin API request. When the chat module switch is on, the
 * reply gives running status and the number of distinct online users and of sessions from the
 * session manager. It also gives the database schema version and the required zimlet and chat
 * server versions. When the switch is off, only server_status stopped is returned. Any Throwable
 * during the build becomes an error response via encodeException, and needsModuleEnabled is
 * overridden to return false so the stopped case can be reported.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.chat.services.ChatModuleSwitches;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.ChatVersion;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.DbHandlerImpl;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionManager;

import java.util.HashSet;

public class GetServerStatusHandler extends ZEPAPIHandler
{
  private final UserProvider mUserProvider;
  private final SessionManager mSessionManager;
  private final DbHandlerImpl mDbHandler;
  private final ChatModuleSwitches mChatModuleSwitches;

  @Inject
  public GetServerStatusHandler(
    UserProvider userProvider,
    SessionManager sessionManager,
    DbHandlerImpl dbHandler,
    ChatModuleSwitches chatModuleSwitches
  )
  {
    mUserProvider = userProvider;
    mSessionManager = sessionManager;
    mDbHandler = dbHandler;
    mChatModuleSwitches = chatModuleSwitches;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      JSONObject obj = new JSONObject();

      if( mChatModuleSwitches.getModuleSwitch().isOn() )
      {
        obj.put("server_status", "running");

        // Users are counted through a set of each session's main address, so a user with several
        // sessions counts once. For example, three sessions belonging to two addresses give
        // active_users_count 2 and active_sessions_count 3; 512 is only the initial capacity.
        final HashSet<SpecificAddress> onlineUsers = new HashSet<SpecificAddress>(512);
        for(Session session : mSessionManager.getAllSessions())
        {
          onlineUsers.add(session.getMainAddress());
        }
        obj.put("active_users_count", onlineUsers.size());

        // The session count is taken from a second, separate getAllSessions call rather than from
        // the loop above.
        int sessionsCount = mSessionManager.getAllSessions().size();
        obj.put("active_sessions_count", sessionsCount);
        int version = mDbHandler.getDatabaseInfo().getVersion();
        obj.put("DB_version", version);
        obj.put("required_zimlet", ChatVersion.REQUIRED_ZIMLET.toString());
        obj.put("chat_server_version", ChatVersion.CHAT_VERSION.toString());
      }
      else
       obj.put("server_status", "stopped");

      resp.json().put("response", obj);
      resp.setOk();
    }
    catch (Throwable ex)
    {
      return encodeException(resp, ex);
    }
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
