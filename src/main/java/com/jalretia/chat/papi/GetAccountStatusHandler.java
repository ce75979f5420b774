/*
 * Reports the chat state of one account, named by the account parameter. The reply gives the
 * number of live sessions from the session manager, every status stored for the user, and the
 * user's last status as the active one. encodeStatus turns each status into an id, type and
 * message object, and the result is placed under response. Any Throwable raised while building it
 * is turned into an error response by encodeException instead of propagating.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.status.Status;

public class GetAccountStatusHandler extends ZEPAPIHandler
{
  private final UserProvider    mUserProvider;
  private final SessionManager mSessionManager;

  @Inject
  public GetAccountStatusHandler(
    UserProvider userProvider,
    SessionManager sessionManager
  )
  {
    mUserProvider = userProvider;
    mSessionManager = sessionManager;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    // The address is built outside the try, so an exception raised here escapes the Throwable
    // handler and reaches the caller.
    SpecificAddress accountAddress = new SpecificAddress(context.getParameter("account"));
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      final JSONObject obj = new JSONObject();

      final User user      = mUserProvider.getUser(accountAddress);
      // The session count comes from the session manager, keyed by the same address, not from the
      // stored user object.
      final int  userSessionCount = mSessionManager.getUserSessions(accountAddress).size();
      obj.put("active_user_sessions_count", userSessionCount);

      final JSONArray statusList                      = new JSONArray();
      for (final Status status : user.getStatusList())
      {
        JSONObject info = encodeStatus(status);
        statusList.add(info);
      }
      obj.put("status_list", statusList);

      obj.put("active_status", encodeStatus(user.getLastStatus()));

      resp.json().put("response", obj);

      resp.setOk();
    }
    catch (Throwable ex)
    {
      return encodeException(resp, ex);
    }
    return resp;
  }

  /**
   * Maps a status to an object with id, type and message, where type is the string form of the
   * status type and message is the status text. Both status_list entries and active_status use it,
   * so they share one shape.
   */
  private JSONObject encodeStatus(Status status)
  {
    JSONObject info = new JSONObject();
    info.put("id", status.getId());
    info.put("type", status.getType().toString());
    info.put("message", status.getText());
    return info;
  }

}
